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
 * Export and import of the spreadsheet file, either by sharing a generated file or through the
 * document picker.
 */
class ExportImportPreferences : BasePreferenceFragment() {
    private var progressDialog: ProgressDialog? = null
    private var exportPath: String? = null
    /**
     * Posted to the UI thread because the export thread cannot update the dialog directly.
     */
    private val successRunnable = object : Runnable {
        override fun run() {
            progressDialog?.setMessage(resources.getString(R.string.Export_Success))
        }
    }
    private val errorRunnable = object : Runnable {
        override fun run() {
            progressDialog?.setMessage(resources.getString(R.string.Export_Error))
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_importexport_excel, rootKey)
        findPreference<Preference>("exportShare")?.setOnPreferenceClickListener(ExportShareClickListener(preferences = this))
        // Access framework possible start here
        findPreference<Preference>("exportXLSFileV19")?.setOnPreferenceClickListener {
            val now = Date()
            // Fields are not zero-padded, so the time 9:05:07 becomes "9-5-7".
            val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_TITLE, "PasswordSafe_${sdf.format(now)}.xls")
            intent.type = "application/*"
            try {
                // The picker's result is delivered to the activity under request code 24, not to
                // this fragment.
                activity?.startActivityForResult(intent, 24)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
            }
            true
        }
        // Access framework possible start here
        findPreference<Preference>("importXLSV19")?.setOnPreferenceClickListener {
            try {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    activity?.startActivityForResult(intent, 22)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                if (AppSettings.isUnsupported()) {
                    DebugLog.log(activity, Log.getStackTraceString(e))
                }
                Toast.makeText(activity, resources.getString(R.string.Import_Error), Toast.LENGTH_LONG).show()
            }
            true
        }
    }

    override fun onDestroyView() {
        // Temporary export files are deleted whenever this view is destroyed.
        EntryManager.deleteTempFiles(activity)
        super.onDestroyView()
    }

    /**
     * Holds the fragment so the worker thread can set progressDialog and exportPath on it.
     */
    class ExportShareClickListener(private val preferences: ExportImportPreferences) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val context = preferences.context
            if (context != null) {
                preferences.progressDialog = ProgressDialog.show(context, "", preferences.resources.getString(R.string.Export_In_Progress))
                Thread {
                    val now = Date()
                    val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
                    preferences.exportPath = "${AppSettings.getExternalFilesDir(context)}/PasswordSafe_${sdf.format(now)}.xls"
                    var success = false
                    try {
                        val exported = StorageHelper.exportToFile(context, preferences.exportPath)
                        // With no activity attached, neither message is shown, but success can
                        // still be true.
                        preferences.activity?.runOnUiThread(if (exported) preferences.successRunnable else preferences.errorRunnable)
                        // This is assigned only after exporting returns. An exception leaves it
                        // false, so no share is offered.
                        success = exported
                    } catch (e: Exception) {
                        if (AppSettings.isUnsupported()) {
                            DebugLog.log(preferences.activity, Log.getStackTraceString(e))
                        }
                    } finally {
                        // The dialog is dismissed on every path, including failure, after the
                        // result message has shown.
                        if (preferences.progressDialog != null) {
                            // give the result message a moment on screen before closing the dialog
                            try {
                                Thread.sleep(1000)
                            } catch (e: InterruptedException) {
                            }
                            preferences.progressDialog?.dismiss()
                        }
                    }
                    if (success && preferences.progressDialog != null) {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        // The file is shared as a content URI. The authority must match a
                        // FileProvider declared for the app.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.example.passwordsafe.fileprovider.huawei", File(preferences.exportPath)))
                        shareIntent.type = "application/*"
                        try {
                            preferences.activity?.startActivityForResult(Intent.createChooser(shareIntent, preferences.resources.getString(R.string.Export_Share)), 21)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(preferences.activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
            return true
        }
    }
}
