/*
 * Tests saving a backup, restoring a database, backing up automatically on logout and optimising
 * the database, all through the settings screens. The document and folder pickers are answered
 * with prepared results rather than a real picker. Before each test, a new database protected by
 * "secret" is created by logging in through SettingsSession. Tests that need entries or the main
 * screen log out and build their own database through MainSession instead. Backup and restore
 * finish in the background, so the tests poll with waitFor before asserting.
 */
package com.obteren.passwordsafe.pref

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.obteren.passwordsafe.login.LoginActivity
import com.obteren.passwordsafe.main.MainActivity
import com.obteren.passwordsafe.main.MainSession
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
import unnamed.SessionManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The storage permission is granted up front. The old database file is removed after logging
     * out, so the login that follows starts from a new database.
     */
    @Before
    fun logIn() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SettingsSession.logOut()
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "secret")
    }

    private fun waitFor(done: () -> Boolean) = SettingsSession.waitFor(done)

    /**
     * Idles and runs pending transactions so the preference fragment attached during setup, or
     * swapped in by a click, can be found in the settings container.
     */
    private fun fragmentOf(activity: androidx.fragment.app.FragmentActivity): PreferenceFragmentCompat {
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.executePendingTransactions()
        return activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    @Test
    fun backupSavesTheDatabaseToTheChosenDocument() {
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        // The click asks for a new document; the test expects the create-document action and
        // request code 5.
        fragmentOf(activity).findPreference<Preference>("backupSaveFile")!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals(5, request.requestCode)

        val document = Uri.parse("content://documents/backup.db")
        val target = java.io.ByteArrayOutputStream()
        // Bytes the activity writes to this content URI land in the in-memory stream and can be
        // compared afterwards.
        shadowOf(app.contentResolver).registerOutputStream(document, target)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        // The last backup time is set only once the copy has finished, so it works as the signal
        // to wait for.
        waitFor { BackupTimeStore.getLastBackupTime(app) > 0 }
        assertTrue(BackupTimeStore.getLastBackupTime(app) > 0)
        assertArrayEquals(File(AppSettings.getDatabaseFile(app)).readBytes(), target.toByteArray())
    }

    @Test
    fun restoreRefusesOtherFilesAndReplacesTheDatabase() {
        // The backup: a database with an entry, made through the login and main screens.
        SettingsSession.logOut()
        File(AppSettings.getDatabaseFile(app)).delete()
        // The backup is a database holding one entry titled Mail, copied to the cache folder after
        // logging out.
        MainSession.createEntry(MainSession.login(), "Mail")
        SettingsSession.logOut()
        val backup = File(app.cacheDir, "restore.db")
        File(AppSettings.getDatabaseFile(app)).copyTo(backup, true)
        // A text file that the restore must refuse because it is not a database.
        val notADatabase = File(app.cacheDir, "notes.txt").apply { writeText("x") }
        SettingsSession.logIn(app, "secret")

        // The test relies on this flag being set before the build, so the activity opens its file
        // picker during setup.
        Preferences_Restore_Activity.filePickerRequested = true
        var activity = Robolectric.buildActivity(Preferences_Restore_Activity::class.java).setup().get()
        var request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(11, request.requestCode)
        // Clears earlier toasts, so the wait below can only end on the refusal.
        ShadowToast.reset()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notADatabase)))
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.Settings_Restore_Error_Filetype), ShadowToast.getTextOfLatestToast())

        // A database from elsewhere: the restored file is the one the next login opens.
        SettingsSession.logOut()
        // Replaces the database with one protected by "other"; the restore must bring back the
        // "secret" one in its place.
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "other")
        SettingsSession.logOut()

        // Restored from the login screen's restore button.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen starts the restore screen for a result, and its intent builds the
        // activity here just as the login screen prepared it.
        login.findViewById<Button>(R.id.btnRestoreDatabase).performClick()
        val fromLogin = shadowOf(login).nextStartedActivityForResult
        assertEquals(30, fromLogin.requestCode)
        activity = Robolectric.buildActivity(Preferences_Restore_Activity::class.java, fromLogin.intent).setup().get()
        request = shadowOf(activity).nextStartedActivityForResult
        // Remembering the current dialog means the wait below ends only on a new AlertDialog, the
        // confirmation shown after a valid file is picked.
        val shownBefore = ShadowDialog.getLatestDialog()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        waitFor { ShadowDialog.getLatestDialog() !== shownBefore && ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Keeps the first started intent that matches, because later polls may return null.
        var started: Intent? = null
        waitFor {
            started = shadowOf(activity).nextStartedActivity ?: started
            started?.component?.className == LoginActivity::class.java.name
        }
        assertEquals("com.obteren.passwordsafe.login.LoginActivity", started?.component?.className)
        // After the restore the app is locked and the database file is byte for byte the backup.
        assertFalse(App.getInstance().isUnlocked())
        assertArrayEquals(backup.readBytes(), File(AppSettings.getDatabaseFile(app)).readBytes())

        // The replaced database's password no longer opens the restored file.
        assertFalse(SettingsSession.opensWith(app, "other"))

        // The restored database logs in with its own password and shows its entries.
        val relogin = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        relogin.findViewById<EditText>(R.id.editPassword).setText("secret")
        relogin.findViewById<MaterialButton>(R.id.btnConfirm).performClick()
        var main: Intent? = null
        waitFor {
            main = shadowOf(relogin).nextStartedActivity ?: main
            main?.component?.className == MainActivity::class.java.name
        }
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        // The restored database holds exactly the one entry made before the backup.
        assertEquals(listOf("Mail"), App.getInstance().getEntryList()!!.entries.map { it.getTitle() })
    }

    @Test
    fun logoutBacksUpToTheChosenFolderKeepingTheMaximum() {
        SettingsSession.logOut()
        File(AppSettings.getDatabaseFile(app)).delete()
        MainSession.login()
        val activity = Robolectric.buildActivity(ImportExportActivity::class.java).setup().get()
        val hub = fragmentOf(activity)
        // Picking the folder asks for a document tree; the test expects request code 6.
        hub.findPreference<Preference>("autobackuptosdcard_setfolder")!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        assertEquals(6, request.requestCode)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")
        // Granting the tree stores its path and records the permission for it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.path, AppSettings.getAutoBackupDestinationFolder(app))
        assertTrue(AppSettings.hasAutoBackupDestinationFolderPermission(app))
        hub.findPreference<SwitchPreferenceCompat>("autobackuptosdcard")!!.performClick()
        // Auto backup is switched on, and at most three backups are kept.
        hub.findPreference<ListPreference>("autobackuptosdcard_maximumbackupcount")!!.value = "3"

        // Robolectric has no documents provider behind the tree, so the copy goes to the writable folder.
        val folder = File(AppSettings.getWritableAutoBackupDestinationFolder(app)).apply { mkdirs() }
        // Four older backups with matching names, plus one whose name has an extra part.
        val older = (1..4).map { File(folder, "PasswordSafe_AutoBackup_v59_2020-01-0$it.db").apply { writeText("x") } }
        val beforeUpgrade = File(folder, "PasswordSafe_AutoBackup_v59_40_2020-01-01.db").apply { writeText("x") }

        // Logging out writes today's backup and removes the oldest ones beyond the maximum.
        SessionManager.logout(app)
        shadowOf(Looper.getMainLooper()).idle()
        val today = File(folder, "PasswordSafe_AutoBackup_v59_" +
            java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()) + ".db")
        assertFalse(App.getInstance().isUnlocked())
        assertTrue(today.exists())
        // Today's file and the two newest older files make three, so the two older files whose
        // names sort first are deleted. The file with the extra name part is left alone.
        assertEquals(listOf(false, false, true, true), older.map { it.exists() })
        assertTrue(beforeUpgrade.exists())
    }

    @Test
    fun optimiseRunsVacuumAndClosesItsDialog() {
        val activity = Robolectric.buildActivity(ImportExportActivity::class.java).setup().get()
        // The first click opens the sub-screen, so the fragment is looked up again before the
        // optimise preference is clicked.
        fragmentOf(activity).findPreference<Preference>("backuprestore")!!.performClick()
        fragmentOf(activity).findPreference<Preference>("vacuumDatabase")!!.performClick()
        // The dialog shown while the database is optimised must close on its own, with the app
        // still unlocked.
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        waitFor { !dialog.isShowing }
        assertFalse(dialog.isShowing)
        assertTrue(App.getInstance().isUnlocked())
    }
}
