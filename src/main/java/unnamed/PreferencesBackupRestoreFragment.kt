/*
 * Sets up the preference screen for backup, restore and database optimisation from
 * preferences_backuprestore. The backup and restore entries each launch their own activity. The
 * vacuum entry shows a progress dialog and runs VacuumTask on a new thread, which dismisses that
 * dialog when it finishes. Every click handler returns true, marking the click as handled.
 */
package unnamed

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.BackupActivity
import com.obteren.passwordsafe.pref.Preferences_Restore_Activity

class PreferencesBackupRestoreFragment : BasePreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_backuprestore, rootKey)

        val backupPref = findPreference<Preference>("backupFile")
        backupPref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val backupActivity = Intent(activity, BackupActivity::class.java)
                startActivity(backupActivity)
                return true
            }
        }

        val restorePref = findPreference<Preference>("restoreFile")
        restorePref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val restoreIntent = Intent(activity, Preferences_Restore_Activity::class.java)
                // The static flag is set before startActivity, so it is already true when the
                // restore activity is created.
                Preferences_Restore_Activity.filePickerRequested = true
                startActivity(restoreIntent)
                return true
            }
        }

        val vacuumDbPref = findPreference<Preference>("vacuumDatabase")
        vacuumDbPref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val activity: FragmentActivity? = activity

                // When the fragment has no activity nothing is started, but the click is still
                // reported as handled.
                if (activity != null) {
                    // show 'please wait' dialog
                    val dialog = ProgressDialog.show(
                        getActivity(),
                        "",
                        getString(R.string.Performing_DB_Optimization) + "\n" + getString(R.string.Performing_DB_Optimization_Hint)
                    )

                    // Create new (background)thread for vacuum command
                    val vacuumTask = VacuumTask(activity, dialog)
                    // A plain Thread runs the vacuum off the UI thread and is not tied to the
                    // fragment's lifecycle; the progress dialog stays up until VacuumTask
                    // dismisses it.
                    Thread(vacuumTask).start()
                }

                return true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
