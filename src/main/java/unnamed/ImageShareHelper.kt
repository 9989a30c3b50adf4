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
     * Writes the stream to the file at dstPath and closes the stream.
     */
    fun copyStream(input: InputStream?, dstPath: String) {
        input?.use { ins -> File(dstPath).outputStream().use { ins.copyTo(it) } }
    }

    /**
     * True when the file name of the uri (its display name for content uris) ends with extension.
     */
    fun hasFileExtension(context: Context, uri: Uri?, extension: String): Boolean {
        if (uri == null) return false
        var name = uri.lastPathSegment
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
        }
        return name?.lowercase()?.endsWith(extension.lowercase()) == true
    }
}
