package unnamed

import java.io.File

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
}
