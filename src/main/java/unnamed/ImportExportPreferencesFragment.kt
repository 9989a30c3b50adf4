package unnamed

import androidx.preference.Preference
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.ImportExportActivity

/**
 * Routes each entry to a fragment hosted by ImportExportActivity and keeps the backup summaries in
 * step with the stored settings.
 */
class ImportExportPreferencesFragment : tc(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    override fun L(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_importexport, rootKey)

        // Setup click handlers
        with(findPreference<Preference>("backuprestore")) {
            // Any other host ignores the click. Returning true marks the click as handled either
            // way.
            this?.setOnPreferenceClickListener {
                val currentActivity = activity
                when(currentActivity) {
                    is ImportExportActivity -> {
                        currentActivity.showFragment(PreferencesBackupRestoreFragment())
                    }
                }
                true
            }
        }
        with(findPreference<Preference>("importExportCSV")) {
            this?.setOnPreferenceClickListener {
                when(val currentActivity = activity) {
                    is ImportExportActivity -> {
                        currentActivity.showFragment(CsvSettingsFragment())
                    }
                }
                true
            }
        }
        with(findPreference<Preference>("exportPDF")) {
            // Reads the cached flag, so the result reflects the last refreshPremium call.
            this?.setOnPreferenceClickListener {
                // This is only available on premium
                if(PremiumStatus.isPremiumEnabled()) {
                    when(val currentActivity = activity) {
                        is ImportExportActivity -> {
                            currentActivity.showFragment(PdfExportFragment())
                        }
                    }
                } else {
                    Toasts.showMessage(
                        this@ImportExportPreferencesFragment,
                        R.string.Feature_Only_Available_In_Pro,
                        true
                    )
                }
                true
            }
        }
        with(findPreference<Preference>("importExportXLS")) {
            this?.setOnPreferenceClickListener {
                // This is only available on premium
                if(PremiumStatus.isPremiumEnabled()) {
                    when(val currentActivity = activity) {
                        is ImportExportActivity -> {
                            currentActivity.showFragment(ExportImportPreferences())
                        }
                    }
                } else {
                    Toasts.showMessage(
                        this@ImportExportPreferencesFragment,
                        R.string.Feature_Only_Available_In_Pro,
                        true
                    )
                }
                true
            }
        }
        with(findPreference<Preference>("autobackuptosdcard_setfolder")) {
            this?.setOnPreferenceClickListener {
                // Start picker
                // Choose a directory using the system's file picker.
                var pickerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                try {
                    // Request code 6 identifies this result, so the activity's result handling
                    // must check for the same number.
                    activity?.startActivityForResult(pickerIntent, 6)
                } catch (e: ActivityNotFoundException){
                    // Reached on devices that offer no document-tree picker.
                    Toasts.showError(
                        this@ImportExportPreferencesFragment,
                        R.string.Error_Access_Framework
                    )
                }

                true
            }
        }

        updateScopedStorageInfo()
    }

    fun updateMaxBackupCount() {
        // Resources need an attached context, so a detached fragment skips the update.
        if(context == null) return

        // Inform the user about the current max retained backups
        var vRetainedBackups = this.findPreference<Preference>("autobackuptosdcard_maximumbackupcount")
        if(vRetainedBackups != null) {
            vRetainedBackups.setSummary(
                e40.h(
                    resources.getStringArray(R.array.Settings_Backup_AutoBackupToSDCard_MaxBackupCount_Interval),
                    e40.i(
                        resources.getStringArray(R.array.Settings_Backup_AutoBackupToSDCard_MaxBackupCount_Values),
                        AppSettings.Accessors.getAutoBackupMaxBackupCount(context)
                            .toString()
                    )
                )
            )
        }
    }

    fun updateScopedStorageInfo() {
        var vScopedStorage = this.findPreference<Preference>("autobackuptosdcard_scopedstorage_info")
        if(vScopedStorage != null) {
            // The note shows only with auto-backup on, no permission for the destination, and API
            // level Q or later.
            vScopedStorage.A0(
                AppSettings.Accessors.getAutoBackupToSdCard(context) &&
                        !AppSettings.Accessors.hasAutoBackupDestinationFolderPermission(context) &&
                        DebugLog.isApiAtLeast(Build.VERSION_CODES.Q)
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // Inform the user the current backup location
        var vFolder = this.findPreference<Preference>("autobackuptosdcard_setfolder")
        if(vFolder != null) {
            // A folder named Backup, for example, shows as "(Backup)".
            vFolder.setSummary(
                "(" + AppSettings.Accessors.getAutoBackupDestinationFolder(requireContext()) + ")"
            )
        }

        // Update the visibility of the Scoped Storage API Note
        updateScopedStorageInfo()

        // Update the status of the Retained backups items
        updateMaxBackupCount()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only the auto-backup switch affects the note. The retained-count summary is refreshed on
        // every change.
        when (key) {
            "autobackuptosdcard" ->  updateScopedStorageInfo()
        }
        updateMaxBackupCount()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop. Changes made while stopped are picked up by
        // onResume instead.
        this.H().y().registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        this.H().y().unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
