/*
 * Hosts the backup settings screen and handles the results of the backup flows it starts. On API
 * 23 and above, the backup preference fragment is shown only once write-storage permission is
 * held. The permission result then either shows the fragment or closes the screen.
 * onActivityResult handles two request codes: 3 records the backup time and clears temporary files
 * after a delay, and 5 copies the database file to the document the user picked. Both branches do
 * their file work on a new background thread and reach the UI only through runOnUiThread.
 */
package com.obteren.passwordsafe.pref

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BasePreferenceActivity
import unnamed.AppSettings
import unnamed.BackupPreferenceFragment
import unnamed.BackupTimeStore
import unnamed.DebugLog
import unnamed.EntryManager
import unnamed.BackupStorage
import unnamed.PermissionChecks
import java.util.Date

class BackupActivity : BasePreferenceActivity() {
    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 3 records the time without checking resultCode. Temporary files are deleted on a
        // background thread ten seconds later, so this callback returns at once. An interrupt
        // during the wait skips the deletion.
        if (requestCode == 3) {
            BackupTimeStore.setLastBackupTime(this, Date().time)

            Thread {
                try {
                    Thread.sleep(10000)

                    val ctx = applicationContext
                    if (ctx != null) {
                        EntryManager.deleteTempFiles(ctx)
                    }
                } catch (e: InterruptedException) {
                }
            }.start()
        } else if (requestCode == 5) {
            // A null intent carries no target document URI, so nothing is copied and no time is
            // stored.
            if (data == null) return

            // The copy runs off the main thread, so its toasts are posted back through
            // runOnUiThread.
            Thread {
                val outputFile = data.data

                val databaseFile = AppSettings.Accessors.getDatabaseFile(this)
                // The boolean from copyToDocument alone decides which toast shows and whether the
                // backup time is stored.
                val success = BackupStorage.copyToDocument(databaseFile, outputFile, this)

                if (success) {
                    BackupTimeStore.setLastBackupTime(this, Date().time)

                    runOnUiThread(successAction)
                } else {
                    runOnUiThread(errorAction)
                }

                // Temporary files are deleted after either outcome of the copy.
                val ctx = applicationContext
                if (ctx != null)
                    EntryManager.deleteTempFiles(ctx)
            }.start()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runtime permission requests exist only from API 23. On older versions the permission
        // comes with installation, so the fragment is shown directly.
        if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M)) {
            // Check if we have permission for external storage access
            if (!PermissionChecks.hasWriteStoragePermission(this)) {
                // Request code 1 is matched in onRequestPermissionsResult, which either shows the
                // fragment or finishes the screen.
                this.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1)
            } else {
                showFragment(BackupPreferenceFragment(), R.string.ActionBar_Settings_Backup)
            }
        } else {
            showFragment(BackupPreferenceFragment(), R.string.ActionBar_Settings_Backup)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // An empty grantResults array, as happens when the request is interrupted, is
                // treated as a denial: the toast shows and the screen closes.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFragment(BackupPreferenceFragment(), R.string.ActionBar_Settings_Backup)
                } else {
                    Toast.makeText(this, R.string.Permission_Denied_Storage_Detailled, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Posted from the copy thread after a successful copy. The toast is built with the application
     * context rather than the activity.
     */
    private val successAction = {
        Toast.makeText(applicationContext, resources.getString(R.string.Settings_Backup_Success), Toast.LENGTH_LONG).show()

        Unit
    }

    /**
     * Posted instead of successAction when copyToDocument returns false; no backup time is stored
     * in that case.
     */
    private val errorAction = {
        Toast.makeText(applicationContext, resources.getString(R.string.Settings_Backup_Error), Toast.LENGTH_LONG).show()

        Unit
    }
}
