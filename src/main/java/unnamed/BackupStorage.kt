package unnamed

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Writes backup copies of the database, to a file path or to a document chosen through the
 * storage access framework.
 */
object BackupStorage {

    fun copyToDocument(srcPath: String?, target: Uri?, context: Context): Boolean {
        if (srcPath == null || target == null) return false
        return try {
            context.contentResolver.openOutputStream(target)?.use { output ->
                File(srcPath).inputStream().use { it.copyTo(output) }
            } != null
        } catch (e: Exception) {
            if (AppSettings.isUnsupported()) DebugLog.log(context, e.toString())
            false
        }
    }

    fun copyToFile(srcPath: String, dstPath: String): Boolean = ImageShareHelper.copyDatabase(srcPath, dstPath)
}
