/*
 * Writes an attachment's bytes to the given path and opens the file in a viewing app.
 * openAttachment shows the fragment's progressDialog and runs this task on a new thread. The task
 * posts the success or error message to the dialog, waits half a second and dismisses it. When the
 * file was written, an ACTION_VIEW intent with a content URI is started under request code 3,
 * whose result in the fragment starts DelayedViewerCleanupTask to delete the temporary files.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.obteren.passwordsafe.huawei.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class OpenExportTask(path: String, context: Context, filename: String, attachment: Attachment, fragment: PasswordEntryDataFragment) : Runnable {

    val path: String  = path
    val attachment: Attachment = attachment
    val fragment: PasswordEntryDataFragment = fragment
    val context: Context = context

    override fun run() {
        val file = File(path)
        if (file.exists()){
            file.delete()
        }
        // set once the file is written; the file is opened even if clearing the data fails afterwards
        var exported = false
        try {
            // A null result becomes an IOException, so it reaches the error message instead of
            // writing an empty file.
            val data: ByteArray = attachment.getOrLoadData(DatabaseHelper.getInstance(context.applicationContext), context) ?: throw IOException()
            FileOutputStream(file.path).use { it.write(data) }
            fragment.activity?.runOnUiThread(fragment.exportSuccessAction)
            exported = true
            attachment.clearData()
        } catch (e: IOException) {
            fragment.activity?.runOnUiThread(fragment.exportErrorAction)
        } finally {
            try {
                // Dismissal waits 500 ms after the success or error message was posted.
                Thread.sleep(500L)
            } catch (e: InterruptedException) {
                // ignored exception
            }
            fragment.progressDialog?.dismiss()
            if (exported) {
                val share = Intent(Intent.ACTION_VIEW)

                //Content URI through which the external app can access the sharable content
                val fileUri = FileProvider.getUriForFile(context, "com.example.passwordsafe.fileprovider.huawei", File(path))

                // Without a mime type the wildcard type is used, so any app that views files can
                // be offered.
                if (attachment.mime != null) {
                    share.type = attachment.mime!!
                } else {
                    share.type = "*/*"
                }

                // The flag lets the receiving app read the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // setData alone would reset the type and setType alone would reset the data;
                // setDataAndType sets both together, reusing the type chosen above.
                share.setDataAndType(fileUri, share.type)

                /*
                 * Verify that the device can receive Intent
                 */
                try {
                    // Request code 3 is matched in onActivityResult and starts the delayed viewer
                    // cleanup.
                    fragment.startActivityForResult(share, 3)
                } catch (ex: ActivityNotFoundException) {
                    // Display a Toast Message
                    fragment.activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            Toast.makeText(fragment.activity, R.string.ActivityNotFound, Toast.LENGTH_LONG).show()
                        }
                    })
                }
            }
        }
    }
}
