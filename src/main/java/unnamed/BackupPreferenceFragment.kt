/*
 * Sets up the backup screen's preferences. The share action copies the database file under a
 * timestamped name into the directory that AppSettings.getExternalFilesDir returns, then offers
 * the copy through a chooser. The save action asks the system for a new document with such a name.
 * onResume shows when the last backup was made.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Manual backup of the database file: share a copy, or save it to a document the user picks. The
 * results come back to BackupActivity (request 3 shared, request 5 document chosen).
 */
class BackupPreferenceFragment : BasePreferenceFragment() {

    @SuppressLint("SimpleDateFormat")
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_backup, rootKey)

        findPreference<Preference>("backupShare")?.setOnPreferenceClickListener {
            val context = activity ?: return@setOnPreferenceClickListener true
            // Hours, minutes and seconds are not zero-padded, so 9:05:07 gives 9-5-7 in the name.
            val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
            val backupPath = AppSettings.getExternalFilesDir(context) + "/PasswordSafe_" + sdf.format(Date()) + ".db"
            if (BackupStorage.copyToFile(AppSettings.getDatabaseFile(context), backupPath)) {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                // The file is shared as a content URI from FileProvider, and the read grant flag
                // lets the receiving app open it.
                sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.example.passwordsafe.fileprovider.huawei", File(backupPath)))
                sharingIntent.type = "*/*"
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    context.startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.Export_Share)), 3)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(context, R.string.Settings_Backup_Error, Toast.LENGTH_LONG).show()
            }
            // Returning true marks the click as handled.
            true
        }

        findPreference<Preference>("backupSaveFile")?.setOnPreferenceClickListener {
            val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The name is only a suggestion that the user can change in the picker.
            intent.putExtra(Intent.EXTRA_TITLE, "PasswordSafe_" + sdf.format(Date()) + ".db")
            intent.type = "*/*"
            try {
                activity?.startActivityForResult(intent, 5)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show()
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        val context = context ?: return
        val lastBackup = BackupTimeStore.getLastBackupTime(context)
        // A negative stored time means no backup yet and shows as -; any other time is formatted
        // in the default locale's date and time style. Reading it on every resume refreshes the
        // line when the user returns from a backup.
        findPreference<Preference>("lastBackup")?.summary =
            if (lastBackup < 0) "-" else DateFormat.getDateTimeInstance().format(Date(lastBackup))
    }
}
