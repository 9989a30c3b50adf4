package unnamed

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream

/**
 * File copy helpers.
 */
object ImageShareHelper {

    /**
     * Copies the file at srcPath over dstPath; false when the copy fails.
     */
    fun copyDatabase(srcPath: String, dstPath: String): Boolean {
        return try {
            File(srcPath).copyTo(File(dstPath), true)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes the stream to dstPath and closes it.
     */
    fun copyStream(input: InputStream?, dstPath: String) {
        if (input == null) throw IllegalStateException("No input")
        input.use { ins -> File(dstPath).outputStream().use { ins.copyTo(it) } }
    }

    /**
     * Whether the picked file's name ends with the extension: the display name of a content URI,
     * the path otherwise.
     */
    fun hasFileExtension(context: Context, uri: Uri?, extension: String): Boolean {
        if (uri == null) return false
        var name: String? = uri.path
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) name = cursor.getString(0)
            }
        }
        return name?.lowercase()?.endsWith(extension) == true
    }
}
