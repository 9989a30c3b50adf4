/*
 * Builds the CSV import and export settings screen. Two preferences hand document picking to the
 * activity through startActivityForResult. The share preference runs an export on a background
 * thread and then offers the written file through a share chooser. Encryption first asks for a
 * password and needs both PremiumStatus and the CSV encrypt setting. The fragment and its nested
 * ShareExportListener share progressDialog, exportPath and the two message runnables, and the
 * worker thread writes exportPath before its finally block reads it. Preference summaries are
 * refreshed on resume and on each shared-preference change while the fragment is started.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class CsvSettingsFragment : BasePreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shown while an export runs; it is created by ShareExportListener on the UI thread and
     * dismissed by the worker thread after the pause in its finally block.
     */
    internal var progressDialog: ProgressDialog? = null
    /**
     * Target file of the latest share export, built from the external files directory and a
     * timestamp; null until the first export starts.
     */
    private var exportPath: String? = null
    /**
     * Posted to the UI thread by the export worker so the progress dialog shows the success text
     * before it is dismissed.
     */
    private val exportSuccessTask = object : Runnable {
        override fun run() {
            progressDialog?.setMessage(resources.getString(R.string.Export_Success))
        }
    }
    /**
     * Error counterpart, posted both when exportCsv returns false and when it throws.
     */
    private val exportErrorTask = object : Runnable {
        override fun run() {
            progressDialog?.setMessage(resources.getString(R.string.Export_Error))
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_importexport_csv, rootKey)
        findPreference<Preference>("exportShare")?.onPreferenceClickListener = ShareExportListener(this)
        findPreference<Preference>("exportCSVFileV19")?.setOnPreferenceClickListener {
            val d = Date()
            // Hours, minutes and seconds use single-letter fields, so they are not zero-padded and
            // file names can differ in length.
            val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_TITLE, "PasswordSafe_" + sdf.format(d) + ".csv")
            intent.type = "*/*"
            // A missing document provider raises ActivityNotFoundException and becomes a toast
            // instead of a crash; with a null activity nothing starts.
            try {
                activity?.startActivityForResult(intent, 10) // result handled by the activity: export target document
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
            }

            true
        }
        findPreference<Preference>("importCSVV19")?.setOnPreferenceClickListener {
            // The outer catch covers failures other than a missing picker, logs the stack trace
            // only when AppSettings.isUnsupported() is true, and always shows the import error
            // toast.
            try {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                try {
                    activity?.startActivityForResult(intent, 8) // result handled by the activity: file to import
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                }

            } catch (ex: Exception) {
                if (AppSettings.isUnsupported()) {
                    DebugLog.log(activity, Log.getStackTraceString(ex))
                }
                Toast.makeText(activity, resources.getString(R.string.Import_Error), Toast.LENGTH_LONG).show()
            }

            true
        }

        // Both encryption options are enabled only for premium users; the share listener rechecks
        // PremiumStatus itself, so a stored csvencrypt value alone never triggers encryption.
        findPreference<Preference>("csvencrypt")?.isEnabled = PremiumStatus.isPremium()
        findPreference<Preference>("csvencrypt_keysize")?.isEnabled = PremiumStatus.isPremium()
    }

    /**
     * Refreshes the delimiter title and the import hint from current settings; called on resume
     * and on each preference change.
     */
    private fun updatePreferenceSummaries() {
        val pref = findPreference<Preference>("csvdelimiter")
        pref?.title = getString(R.string.ExportImport_Delimiter) + " (\"" + AppSettings.getCsvDelimiter(context) + "\")"

        val importhint = findPreference<Preference>("importHint")
        val context = context ?: return
        // The title above is set before these null checks, but without a context or an open
        // catalog the hint keeps its old summary. With delimiter ';' and columns A to H, the hint
        // lists A;B;C;D;E;F.
        val activeDB = App.getInstance().catalog ?: return
        // show the first six CSV columns, joined by the configured delimiter
        importhint?.summary = getString(R.string.Import_Hint, StorageHelper.getCsvColumnNames(context, activeDB).take(6).joinToString(AppSettings.getCsvDelimiter(context).toString()))
    }

    override fun onDestroyView() {
        // Temporary files created by EntryManager are removed before the superclass tears down the
        // view.
        EntryManager.deleteTempFiles(activity)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The listener is unregistered in onStop, so changes made while stopped are picked up
        // here.
        updatePreferenceSummaries()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        updatePreferenceSummaries()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so callbacks arrive only while the fragment is
        // started.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Negative-button handler for the password dialog; it does nothing, and the dialog closes on
     * its own.
     */
    private object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {}
    }

    /**
     * Starts a share export and always consumes the click by returning true, even when the
     * fragment has no context.
     */
    class ShareExportListener(private val fragment: CsvSettingsFragment) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = fragment.context ?: return true

            if (PremiumStatus.isPremium() && AppSettings.getCsvEncrypt(context)) {
                val encryptPassword = EditText(context)
                // Masked text input with suggestions turned off.
                encryptPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
                alertDialogBuilder.setTitle(fragment.resources.getString(R.string.ExportImport_CsvPassword_Header))
                alertDialogBuilder.setMessage(fragment.resources.getString(R.string.ExportImport_CsvPassword_Encrypt_Message))
                alertDialogBuilder.setCancelable(true)
                alertDialogBuilder.setView(encryptPassword)
                // A password that is empty or made only of characters up to a space shows an error
                // toast and starts no export; otherwise the export runs with the typed password.
                alertDialogBuilder.setPositiveButton(fragment.resources.getString(R.string.OK)) { _, _ ->
                    if (encryptPassword.text.toString() == "" || encryptPassword.text.toString().trim { it <= ' ' } == "") {
                        Toast.makeText(context, fragment.resources.getString(R.string.ExportImport_CsvPassword_Error), Toast.LENGTH_LONG).show()
                    } else {
                        // The dialog is created on the UI thread before the worker starts, so the
                        // finally block finds it non-null.
                        fragment.progressDialog = ProgressDialog.show(context, "", fragment.resources.getString(R.string.Export_In_Progress))
                        object : Thread() {
                            override fun run() {
                                var isSuccessful = false
                                val d = Date()
                                val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
                                // Written by the worker into the shared field, then read back in
                                // finally to build the share URI.
                                fragment.exportPath = AppSettings.getExternalFilesDir(context) + "/PasswordSafe_" + sdf.format(d) + ".csv"
                                try {
                                    // A false result and an exception both end on the error
                                    // message; only a true result sets isSuccessful and leads to
                                    // sharing.
                                    if (StorageHelper.exportCsv(context, fragment.exportPath!!, encryptPassword.text.toString())) {
                                        fragment.activity?.runOnUiThread(fragment.exportSuccessTask)
                                        isSuccessful = true
                                    } else {
                                        fragment.activity?.runOnUiThread(fragment.exportErrorTask)
                                        isSuccessful = false
                                    }
                                } catch (ex: Exception) {
                                    if (AppSettings.isUnsupported()) {
                                        DebugLog.log(fragment.activity, Log.getStackTraceString(ex))
                                    }
                                    fragment.activity?.runOnUiThread(fragment.exportErrorTask)
                                } finally {
                                    // The one-second pause keeps the success or error text visible
                                    // before the dialog is dismissed.
                                    if (fragment.progressDialog != null) {
                                        try {
                                            sleep(1000)
                                        } catch (e: InterruptedException) {
                                        }

                                        fragment.progressDialog?.dismiss()
                                        if (isSuccessful) {
                                            val sharingIntent = Intent(Intent.ACTION_SEND)
                                            // FileProvider turns the file into a content URI;
                                            // getUriForFile throws if the path lies outside the
                                            // provider's configured paths.
                                            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.example.passwordsafe.fileprovider.huawei", File(fragment.exportPath)))
                                            sharingIntent.type = "*/*"
                                            try {
                                                fragment.activity?.startActivityForResult(Intent.createChooser(sharingIntent, fragment.resources.getString(R.string.Export_Share)), 7) // result handled by the activity: shared export
                                            } catch (ex: ActivityNotFoundException) {
                                                Toast.makeText(fragment.activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                                            }

                                        }
                                    }
                                }
                            }
                        }.start()
                    }
                }
                alertDialogBuilder.setNegativeButton(fragment.resources.getString(R.string.CANCEL), NoOpDialogListener)
                alertDialogBuilder.create().show()
            } else {
                // Taken when the user is not premium or encryption is off; the worker repeats the
                // encrypted branch's steps without asking for a password.
                fragment.progressDialog = ProgressDialog.show(context, "", fragment.resources.getString(R.string.Export_In_Progress))
                object : Thread() {
                    override fun run() {
                        var isSuccessful = false
                        val d = Date()
                        val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
                        fragment.exportPath = AppSettings.getExternalFilesDir(context) + "/PasswordSafe_" + sdf.format(d) + ".csv"
                        try {
                            if (StorageHelper.exportCsv(context, fragment.exportPath!!, "")) {
                                fragment.activity?.runOnUiThread(fragment.exportSuccessTask)
                                isSuccessful = true
                            } else {
                                fragment.activity?.runOnUiThread(fragment.exportErrorTask)
                                isSuccessful = false
                            }
                        } catch (ex: Exception) {
                            if (AppSettings.isUnsupported()) {
                                DebugLog.log(fragment.activity, Log.getStackTraceString(ex))
                            }
                            fragment.activity?.runOnUiThread(fragment.exportErrorTask)
                        } finally {
                            // Also reached after an exception; isSuccessful then stays false, so
                            // only the dialog is dismissed.
                            if (fragment.progressDialog != null) {
                                try {
                                    sleep(1000)
                                } catch (e: InterruptedException) {
                                }

                                fragment.progressDialog?.dismiss()
                                if (isSuccessful) {
                                    val sharingIntent = Intent(Intent.ACTION_SEND)
                                    sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.example.passwordsafe.fileprovider.huawei", File(fragment.exportPath!!)))
                                    sharingIntent.type = "*/*"
                                    try {
                                        fragment.activity?.startActivityForResult(Intent.createChooser(sharingIntent, fragment.resources.getString(R.string.Export_Share)), 7) // result handled by the activity: shared export
                                    } catch (ex: ActivityNotFoundException) {
                                        Toast.makeText(fragment.activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                                    }

                                }
                            }
                        }
                    }
                }.start()
            }

            return true
        }
    }
}
