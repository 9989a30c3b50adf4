/*
 * Offers two ways to export the entries as a PDF from a preference screen. The share option writes
 * the file on a background thread with a progress dialog, then returns to the UI thread to offer
 * it through a share chooser. The file option only asks the system for a target document; the
 * activity receives the chosen location under request 25. In both cases a missing handler activity
 * leads to an error toast.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Export of the entries as a PDF document, shared or saved to a document the user picks (request
 * 25, written by ImportExportActivity).
 */
class PdfExportFragment : BasePreferenceFragment() {
    /**
     * Kept in a field so the callback on the UI thread can dismiss the dialog that the click
     * handler opened.
     */
    private var progressDialog: ProgressDialog? = null

    @SuppressLint("SimpleDateFormat")
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_export_pdf, rootKey)

        findPreference<Preference>("exportShare")?.setOnPreferenceClickListener {
            // A detached fragment has no activity, so the click is consumed and nothing is
            // exported.
            val activity = activity ?: return@setOnPreferenceClickListener true
            val context = activity.applicationContext
            // The dialog has no title and stays up until the export thread posts its result.
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.Export_In_Progress))
            Thread {
                // Hour, minute and second are not zero-padded, so 9:05:03 becomes "9-5-3" in the
                // name.
                val exportPath = AppSettings.getExternalFilesDir(context) + "/PasswordSafe_" + SimpleDateFormat("yyyy-MM-dd_H-m-s").format(Date()) + ".pdf"
                val success = try {
                    StorageHelper.exportPdf(context, exportPath)
                } catch (e: Exception) {
                    // Any export exception counts as failure; its stack trace is logged only when
                    // AppSettings.isUnsupported() returns true.
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(context, Log.getStackTraceString(e))
                    }
                    false
                }
                // Views and the dialog may only be touched on the main thread, so the outcome is
                // handled there.
                activity.runOnUiThread {
                    progressDialog?.dismiss()
                    if (success) {
                        val sharingIntent = Intent(Intent.ACTION_SEND)
                        // The file is passed as a content URI with a read grant instead of a file
                        // path, so the receiving app can open it.
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.example.passwordsafe.fileprovider.huawei", File(exportPath)))
                        sharingIntent.type = "application/pdf"
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            // Request 7: the activity deletes the temp files once the share closes.
                            activity.startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.Export_Share)), 7)
                        } catch (ex: ActivityNotFoundException) {
                            Toast.makeText(activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(activity, R.string.Export_Error, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
            // Returning true marks the click as handled.
            true
        }

        findPreference<Preference>("exportPDFFile")?.setOnPreferenceClickListener {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Suggests the same time-stamped name that the share option uses.
            intent.putExtra(Intent.EXTRA_TITLE, "PasswordSafe_" + SimpleDateFormat("yyyy-MM-dd_H-m-s").format(Date()) + ".pdf")
            intent.type = "application/pdf"
            try {
                activity?.startActivityForResult(intent, 25)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
            }
            true
        }
    }
}
