package com.obteren.passwordsafe.pref

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.robolectric.RuntimeEnvironment
import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.App
import unnamed.AppSettings
import unnamed.BackupTimeStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SettingsSession.logOut()
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "secret")
    }

    private fun waitFor(done: () -> Boolean) = SettingsSession.waitFor(done)

    private fun fragmentOf(activity: androidx.fragment.app.FragmentActivity): PreferenceFragmentCompat {
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.executePendingTransactions()
        return activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    @Test
    fun backupSavesTheDatabaseToTheChosenDocument() {
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        fragmentOf(activity).findPreference<Preference>("backupSaveFile")!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals(5, request.requestCode)

        val document = Uri.parse("content://documents/backup.db")
        val target = java.io.ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, target)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        waitFor { BackupTimeStore.getLastBackupTime(app) > 0 }
        assertTrue(BackupTimeStore.getLastBackupTime(app) > 0)
        assertArrayEquals(File(AppSettings.getDatabaseFile(app)).readBytes(), target.toByteArray())
    }

    @Test
    fun restoreRefusesOtherFilesAndReplacesTheDatabase() {
        val backup = File(app.cacheDir, "restore.db")
        File(AppSettings.getDatabaseFile(app)).copyTo(backup, true)
        val notADatabase = File(app.cacheDir, "notes.txt").apply { writeText("x") }

        Preferences_Restore_Activity.filePickerRequested = true
        var activity = Robolectric.buildActivity(Preferences_Restore_Activity::class.java).setup().get()
        var request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(11, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notADatabase)))
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.Settings_Restore_Error_Filetype), ShadowToast.getTextOfLatestToast())

        // A database from elsewhere: the restored file is the one the next login opens.
        SettingsSession.logOut()
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "other")

        Preferences_Restore_Activity.filePickerRequested = true
        activity = Robolectric.buildActivity(Preferences_Restore_Activity::class.java).setup().get()
        request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        waitFor {
            val next = shadowOf(activity).nextStartedActivity
            if (next?.component != null) started = next
            started != null
        }
        assertEquals("com.obteren.passwordsafe.login.LoginActivity", started?.component?.className)
        assertFalse(App.getInstance().isUnlocked())
        assertArrayEquals(backup.readBytes(), File(AppSettings.getDatabaseFile(app)).readBytes())

        assertTrue(SettingsSession.opensWith(app, "secret"))
        assertFalse(SettingsSession.opensWith(app, "other"))
    }

    @Test
    fun chosenBackupFolderIsKept() {
        val activity = Robolectric.buildActivity(ImportExportActivity::class.java).setup().get()
        fragmentOf(activity).findPreference<Preference>("autobackuptosdcard_setfolder")!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.path, AppSettings.getAutoBackupDestinationFolder(app))
        assertTrue(AppSettings.hasAutoBackupDestinationFolderPermission(app))
    }

    @Test
    fun optimiseRunsVacuumAndClosesItsDialog() {
        val activity = Robolectric.buildActivity(ImportExportActivity::class.java).setup().get()
        fragmentOf(activity).findPreference<Preference>("backuprestore")!!.performClick()
        fragmentOf(activity).findPreference<Preference>("vacuumDatabase")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        waitFor { !dialog.isShowing }
        assertFalse(dialog.isShowing)
        assertTrue(App.getInstance().isUnlocked())
    }
}
