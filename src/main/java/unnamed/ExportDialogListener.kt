/*
 * Handles the choice made in the export/share list that showExportShareDialog builds. Item 0 asks
 * the system for a destination document and parks the attachment on the fragment as
 * pendingAttachment, so that onActivityResult with request code 1 can pass it to
 * SaveAttachmentTask. Any other item writes the attachment's bytes to a file in the external files
 * directory on a background thread, then offers that file through a share chooser under request
 * code 2, whose result starts DelayedCleanupTask. The fragment's progressDialog and its success
 * and error actions are shared with the other export tasks.
 */
package unnamed

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.obteren.passwordsafe.huawei.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ExportDialogListener(filename: String, context: Context, fragment: PasswordEntryDataFragment, attachment: Attachment, items: Array<CharSequence?>) : DialogInterface.OnClickListener {

    private val filename: String = filename
    private val fragment: PasswordEntryDataFragment = fragment
    private val context: Context = context
    private val attachment: Attachment = attachment

    /**
     * which is the index into the dialog's items: 0 is Export_Menu and 1 is Share_Menu.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val path: String = AppSettings.getExternalFilesDir(context) + "/" + filename
        if (which == 0) {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_TITLE, filename)
            // With no known mime type the picker is given the wildcard type, so it accepts any
            // document.
            intent.type = if (attachment.mime != null) attachment.mime!! else "*/*"
            try {
                // Set before the activity starts so it is already in place when onActivityResult
                // runs, and reset to null if no activity can take the intent.
                fragment.pendingAttachment = attachment
                fragment.startActivityForResult(intent, 1)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                fragment.pendingAttachment = null
            }
        } else {
            // Shown here on the dialog's thread before the worker starts; the worker dismisses it
            // in its finally block whether or not the write succeeded.
            fragment.progressDialog = ProgressDialog.show(context, "", fragment.resources.getString(R.string.Export_In_Progress))
            val thread: Thread = Thread(object : Runnable {
                override fun run() {
                    val file = File(path)
                    // An earlier copy with the same name is removed first, so the file holds only
                    // the new bytes.
                    if (file.exists()) {
                        file.delete()
                    }
                    // set once the file is written; sharing is offered even if clearing the data fails afterwards
                    var exported = false
                    try {
                        // A null result is turned into an IOException on the next line, so missing
                        // data takes the same error path as a failed write.
                        val data = attachment.getOrLoadData(DatabaseHelper.getInstance(context.applicationContext), context)
                        FileOutputStream(file.path).use { it.write(data ?: throw IOException("No data")) }
                        fragment.activity?.runOnUiThread(fragment.exportSuccessAction)
                        exported = true
                        attachment.clearData()
                    } catch (e: IOException) {
                        fragment.activity?.runOnUiThread(fragment.exportErrorAction)
                    } finally {
                        fragment.progressDialog?.dismiss()
                        if (exported) {
                            val share = Intent(Intent.ACTION_SEND)

                            //Content URI through which the external app can access the sharable content
                            val uri = FileProvider.getUriForFile(context,
                                    "com.example.passwordsafe.fileprovider.huawei", File(path))

                            // The content URI from FileProvider is what the receiving app gets,
                            // not the raw file path.
                            share.putExtra(Intent.EXTRA_STREAM, uri)

                            share.type = "application/*"
                            try {
                                // Request code 2 makes onActivityResult start DelayedCleanupTask,
                                // which deletes the temporary files 10 seconds later.
                                fragment.startActivityForResult(
                                        Intent.createChooser(share,
                                                fragment.resources.getString(R.string.Export_Share)), 2)
                            } catch (ex: ActivityNotFoundException) {
                                // Display a Toast Message
                                Toast.makeText(context, R.string.Error_Access_Framework,
                                        Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            })
            // Loading and writing run off the UI thread; only the message updates are posted back
            // with runOnUiThread.
            thread.start()
        }
    }
}
