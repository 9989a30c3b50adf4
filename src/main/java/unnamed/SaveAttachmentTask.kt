/*
 * Saves the attachment chosen for export into the document the user picked. onActivityResult
 * starts it for request code 1; it writes the bytes to a temporary file, posts success or error to
 * the fragment's progressDialog, and in finally resets pendingAttachment and dismisses the dialog.
 * Only after a successful write is the file copied to the target URI and the temporary files
 * deleted.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SaveAttachmentTask(attachment: Attachment, uri: Uri?, fragment: PasswordEntryDataFragment, data: Intent, context: Context) : Runnable {

    private val fragment: PasswordEntryDataFragment = fragment
    private val attachment: Attachment = attachment
    private val data: Intent = data
    private val uri: Uri? = uri
    private val context = context

    override fun run() {
        val path: String = AppSettings.getExternalFilesDir(context) + "/" + attachment.filename
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
        try {
            val data = attachment.getOrLoadData(DatabaseHelper.getInstance(context.applicationContext), context)
            FileOutputStream(file.path).use { it.write(data) }
            fragment.activity?.runOnUiThread(fragment.exportSuccessAction)
        } catch (ex: IOException) {
            fragment.activity?.runOnUiThread(fragment.exportErrorAction)
            // Returning here still runs the finally block, but the copy and the temp-file cleanup
            // are skipped.
            return
        } finally {
            try {
                fragment.pendingAttachment = null
                Thread.sleep(500L)
            } catch (e: InterruptedException) {
                // ignored exception
            }
            fragment.progressDialog?.dismiss()
        }
        // Reached only when the write succeeded; the temporary files are deleted right after the
        // copy, with no delay.
        BackupStorage.copyToDocument(path, uri, context)
        EntryManager.deleteTempFiles(context.applicationContext)
    }

}
