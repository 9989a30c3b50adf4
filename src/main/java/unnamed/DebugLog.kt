package unnamed

import android.content.Context
import android.os.Build
import android.util.Log
import android.util.TypedValue
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The debug log (callers write to it only while AppSettings.isUnsupported() is set) and a few
 * small helpers shared by many screens.
 */
object DebugLog {

    /**
     * Writes the message to logcat and appends it, with a time stamp, to PasswordSafe_Log.txt in
     * the log folder. A failing write is ignored.
     */
    @JvmStatic
    fun log(context: Context?, message: String?) {
        Log.d("PasswordSafe", message ?: "")
        if (context == null) return
        try {
            val folder = File(AppSettings.getLogDestinationFolder(context))
            folder.mkdirs()
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            File(folder, "PasswordSafe_Log.txt").appendText("$stamp $message\n")
        } catch (e: Exception) {
            Log.d("PasswordSafe", Log.getStackTraceString(e))
        }
    }

    @JvmStatic
    fun isApiAtLeast(level: Int): Boolean = Build.VERSION.SDK_INT >= level

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Lower-case hex SHA-512 of the UTF-8 text.
     */
    @JvmStatic
    fun sha512(text: String): String =
        MessageDigest.getInstance("SHA-512").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
