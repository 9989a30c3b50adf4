/*
 * Hosts the unlocked password list and, depending on the split-screen setting, either a two-pane
 * layout with an entry pane or a single pane that opens entries in PasswordEntryAddEditActivity.
 * Lifecycle methods manage the database, the auto-lock alarm and login checks: onPause closes the
 * database and schedules the lock, onResume cancels it and may force a logout, and onLogout runs
 * the auto backup before wiping all session state. Entry callbacks from the fragments all go
 * through showEntryFragment, which swaps the entry_container fragment and syncs the list
 * selection. Before switching away from an edited entry, onPasswordEntrySelected asks the user to
 * save, discard or cancel.
 */
package com.obteren.passwordsafe.main

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import com.obteren.passwordsafe.pref.BackupActivity
import com.obteren.passwordsafe.ui.views.BaseActivity
import androidx.appcompat.app.AlertDialog
import unnamed.AlarmHelper
import unnamed.AppSettings
import unnamed.App
import unnamed.Crypt
import unnamed.CategoryRepository
import unnamed.DatabaseHelper
import unnamed.DatabaseTasks
import unnamed.DebugLog
import unnamed.EntryManager
import unnamed.ActivityDismisser
import unnamed.LoginRetryHandler
import unnamed.NotificationIconHelper
import unnamed.PasswordEntry
import unnamed.PasswordEntryEditFragment
import unnamed.PasswordEntryFragment
import unnamed.PasswordReminderDialogs
import unnamed.PermissionChecks
import unnamed.PremiumStatus
import unnamed.ProStatusBus
import unnamed.ResourceIds
import unnamed.SessionManager
import unnamed.showMessageSnackbar
import unnamed.showSnackbar
import unnamed.showUpgradeSnackbar

class MainActivity : BaseActivity(), PasswordEntryFragment.EntryActionListener, PasswordEntryEditFragment.OnSaveClickListener {

    /**
     * Holds the latest database task dialog so a new task can dismiss the old one, and so
     * onDestroy can close it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Password reminder dialog from onCreate, kept only so onDestroy can dismiss it.
     */
    private var dialog: Dialog? = null
    /**
     * Time in milliseconds of the last back press that reached the exit check, used by onKeyDown's
     * double-press logout.
     */
    private var lastBackPressTime: Long = 0

    // Activity Lifecycle: ---------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // The receiver is registered before super.onCreate, so it is already in place while the
        // base class sets up the activity.
        registerReceiver(logoutReceiver, createLogoutFilter())
        super.onCreate(savedInstanceState)
        // Removes the window background so only the layout's own backgrounds are drawn.
        window.setBackgroundDrawable(null)

        // The same split-screen setting selects the fragment ids in findDataFragment and the
        // content view in findContentView, so those lookups only work if the setting matches the
        // layout chosen here.
        if (AppSettings.getSplitScreen(this)) {
            setContentView(R.layout.activity_main_splitscreen)
        } else {
            setContentView(R.layout.activity_main)
        }

        // Start notification icon:
        if (AppSettings.getShowNotificationIcon(applicationContext)) {
            NotificationIconHelper.show(applicationContext)
        }

        PremiumStatus.initialize(applicationContext)

        // Show dialog to start auto backup:
        if (!showAutoBackupDialog()) {
            // showAutoBackupDialog returns true only when it actually showed its dialog, so at
            // most one of the two dialogs opens on create.
            dialog = PasswordReminderDialogs.showReminder(this)
        }

        // Ask for External Storage Permission:
        if (DebugLog.isApiAtLeast(23) &&
                AppSettings.getAutoBackupToSdCard(this) &&
                !PermissionChecks.hasWriteStoragePermission(this)) {
            // Request code 1 is the value onRequestPermissionsResult checks for before showing the
            // storage snackbar.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    override fun notifyBillingFragments() {
        super.notifyBillingFragments()

        // Refreshes the data fragment's UI after the base class has notified its billing
        // fragments; nothing happens when no data fragment is attached.
        this.findDataFragment()?.updateUi()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        dialog?.dismiss()

        // close the database:
        val databaseInstance: DatabaseHelper? = DatabaseHelper.getOrOpenInstance(this, false)
        // getOrOpenInstance can return null, hence the safe call; the shutdown order is dialogs
        // first, then the database, then the base class.
        databaseInstance?.close()

        super.onDestroy()
    }

    override fun onPause() {
        // close the database
        val databaseInstance = DatabaseHelper.getOrOpenInstance(this, false)
        // The database is closed on every pause; code that runs after resuming has to obtain it
        // again through DatabaseHelper.
        databaseInstance?.close()
        super.onPause()

        // Auto Lock:
        if (App.getInstance().isUnlocked()) {
            // The alarm is scheduled only while the app is unlocked and is cancelled again in
            // onResume, so it only has an effect while the activity stays in the background.
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults array means the request was cancelled, so no snackbar is shown in
        // that case.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // permission denied:
                showStoragePermissionDialog()
            }
        }
    }

    /**
     * Resume order matters: the stale entry pane is removed, the auto-lock is cancelled, login is
     * enforced, a forced logout ends the method, and only then is the data checked and the UI
     * refreshed.
     */
    override fun onResume() {
        super.onResume()

        // close fragment editor:
        if (!AppSettings.getSplitScreen(this)) {
            // In single-pane mode entries open in their own activity, so any fragment left in
            // entry_container is removed; any failure of this transaction is swallowed so that
            // resume continues.
            try {
                val entryFragment = supportFragmentManager.findFragmentById(R.id.entry_container)
                if (entryFragment != null) {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(entryFragment)
                    transaction.commit()
                }
            } catch (e: Exception) {
                // ignored.
            }

        }

        // cancel Auto Lock:
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)

        // user forced to logout:
        if (AppSettings.getForceLogout(this)) {
            // The early return skips the data check and the billing refresh below, because
            // onLogout has already cleared the app state.
            onLogout(this)
            return  // don't continue with this method
        }

        // Diagnostic logging runs only when AppSettings.isUnsupported() is true; it records state
        // before and after CategoryRepository.checkData.
        if (AppSettings.isUnsupported()) DebugLog.log(this,
                "onResume beforeCheck, Password set = ${App.getInstance().getPassword() != null && App.getInstance().getPassword() != ""}, " +
                "passwordList=${App.getInstance().getEntryList()}, " +
                "elementList=${App.getInstance().getCatalog()}, " +
                "categoryList=${App.getInstance().getCategoryList()}")
        if (App.getInstance().isUnlocked()) {
            CategoryRepository.checkData(applicationContext)
            if (AppSettings.isUnsupported()) DebugLog.log(this,
                    "onResume after Check, Password set = ${App.getInstance().getPassword() != ""}, " +
                    "passwordList=${App.getInstance().getEntryList()}, " +
                    "elementList=${App.getInstance().getCatalog()}, " +
                    "categoryList=${App.getInstance().getCategoryList()}")
        }

        notifyBillingFragments()
    }

    override fun onLogout(context: Context) {
        // The flag is cleared first so that the next onResume does not start this logout again.
        AppSettings.setForceLogout(context, false)

        // close the database
        val databaseInstance = DatabaseHelper.getOrOpenInstance(this, false)
        databaseInstance?.close()

        // run the automatic backup:
        try {
            // Any exception from the backup is caught and reported with a toast; the cleanup in
            // finally runs whether or not the backup succeeds.
            CategoryRepository.runAutoBackup(baseContext, applicationContext, this)
        } catch (e: Exception) {
            // show a warning that the backup couldn't run:
            if (AppSettings.isUnsupported()) DebugLog.log(context, Log.getStackTraceString(e))
            if (context != null) Toast.makeText(context, resources.getString(R.string.Settings_Backup_AutoBackup_Failed), Toast.LENGTH_LONG).show()
        } finally {
            // Clears the in-memory data, the pro status, the cached key, the session and the temp
            // files before the base class finishes the logout.
            App.reset()

            ProStatusBus.clearInstance()

            // clear cache
            Crypt.clearKey()

            // clear session data
            SessionManager.clearSession(context, false)

            // finally delete temp files
            EntryManager.deleteTempFiles(context)
        }

        super.onLogout(context)
    }

    /**
     * Returns true only when the dialog was shown. For example, with a launch count of 1 it
     * returns false; with a count of 2, the question not yet asked and auto backup off, it shows
     * the dialog and returns true. Dismissing the dialog by cancelling sets no flag, so the
     * question comes back on a later launch.
     */
    fun showAutoBackupDialog() : Boolean {
        // ask to enable the automatic backup once the count is above 1 and the user hasn't been asked yet:
        if (    LoginRetryHandler.getLaunchCount(this) > 1 &&
                !AppSettings.getAskAutoBackupShown(this)
                ) {
            // Ask automatic backup, if not already enabled:
            if (!AppSettings.getAutoBackupToSdCard(this)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(resources.getString(R.string.Ask_For_Autobackup_Header))
                builder.setMessage(resources.getString(R.string.Ask_For_Autobackup_Header_Message))
                builder.setCancelable(true)
                val activity = this
                builder.setPositiveButton(resources.getString(R.string.YES), object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, id: Int) {
                        // Both buttons mark the question as answered, so it is never asked again
                        // after either choice.
                        AppSettings.setAskAutoBackupShown(activity, true)
                        val startBackup = Intent(applicationContext, BackupActivity::class.java)
                        startActivity(startBackup)
                    }
                })
                builder.setNegativeButton(resources.getString(R.string.NO), object: DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, id: Int) {
                        // just set dialog to shown;
                        AppSettings.setAskAutoBackupShown(activity, true)
                    }
                })
                val alertDialog = builder.create()
                alertDialog.show()
                return true
            } else {
                // Dialog has already been shown!
                AppSettings.setAskAutoBackupShown(this, true)
            }
        }
        return false
    }

    // Activity Callbacks: ---------------------------------------------------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reacts only to a cancelled result for request code 30 that carries the
        // "permission_denied_storage" extra set to true.
        if (requestCode == 30 && resultCode == RESULT_CANCELED && data != null) {
            if (data.getBooleanExtra("permission_denied_storage", false)) {
                showStoragePermissionDialog()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            val fragmentManager = supportFragmentManager
            // While the back stack count is above zero, the key is consumed here and none of the
            // handling below runs.
            if (fragmentManager.backStackEntryCount > 0) {
                val transaction = supportFragmentManager.beginTransaction()
                supportFragmentManager.popBackStack()
                supportFragmentManager.executePendingTransactions()
                transaction.commit()
                return true
            }
            // back to the last category overview:
            val dataFragment = findDataFragment()

            // When the category overview is enabled and passwords are currently listed, back
            // returns to the categories instead of counting toward exit.
            if (AppSettings.getShowCategoryOverview(this) && dataFragment != null && dataFragment.getPasswordDataFragment()?.isPasswordShown() == true) {
                dataFragment.getPasswordDataFragment()?.showCategories()
            } else {
                // Double press to log out: the first press at t=10000 finds 0+3500 below now,
                // shows the hint and stores 10000. A press at 12000 passes the check (13500 >
                // 12000) and logs out. A press at 14000 fails it and restarts the window.
                if (lastBackPressTime + 3500 > System.currentTimeMillis()) {
                    SessionManager.logout(applicationContext)
                } else {
                    showUpgradeSnackbar(this@MainActivity, findContentView(), R.string.ExitMessageClickAgain, false)
                }
                // The timestamp is updated on every press that reaches this branch, including the
                // one that triggers the logout.
                lastBackPressTime = System.currentTimeMillis()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    // -> from editor fragment:
    override fun onSaveClicked(entryId: Int, isNewPasswordEntry: Boolean) {
        // After a save the pane switches back to the read-only view of the saved entry.
        showEntryFragment(entryId, TRANSITION_RIGHT, false)
        if (isNewPasswordEntry)
            showMessageSnackbar(this, findContentView(), getString(R.string.PasswordEntry_Successfully_Created))
        else
            showMessageSnackbar(this, findContentView(), getString(R.string.PasswordEntry_Successfully_Saved))
    }

    override fun onEditClicked() {
        // edit highlighted fragment:
        val highlightedPasswordEntry = App.getInstance().getCurrentEntry()

        if(highlightedPasswordEntry != null) {
            // Opens the current entry in the editor; if there is no current entry, nothing
            // happens.
            showEntryFragment(highlightedPasswordEntry.entryId, TRANSITION_DOWN, true)
        }
    }

    override fun onEntryDeletedOrArchived() {
        // Entry id -1 with createNew true puts an editor for id -1 into the pane; -1 is the id
        // that onPasswordEntrySelected treats as a new, unsaved entry.
        showEntryFragment(-1, TRANSITION_RIGHT, true)
    }

    override fun onEntryCopied(entryId: Int) {
        showEntryFragment(entryId, TRANSITION_RIGHT, false)
    }

    // to editor:
    fun onPasswordEntrySelected(entryId: Int, categoryId: Int, edit: Boolean) {
        ActivityDismisser.dismiss(this, this)
        if(!AppSettings.getSplitScreen(this)) {
            // open the entry in its own activity:
            val intent = Intent(this, PasswordEntryAddEditActivity::class.java)
            intent.putExtra("entry_id", entryId)
            intent.putExtra("edit", edit)
            intent.putExtra("category_id", categoryId)
            startActivity(intent)
        } else {
            // check which fragment is shown in the entry container:
            val fEditorContent = supportFragmentManager.findFragmentById(R.id.entry_container)
            val passwordTarget: PasswordEntryEditFragment? = fEditorContent as? PasswordEntryEditFragment
            val fEditorContentFragment = supportFragmentManager.findFragmentById(R.id.entry_container)
            val passwordEntryFragment: PasswordEntryFragment? = fEditorContentFragment as? PasswordEntryFragment
            val highlightedPasswordEntry = App.getInstance().getCurrentEntry()

            // check for edits:
            if (    (passwordTarget != null || passwordEntryFragment != null) &&
                    highlightedPasswordEntry != null) {
                // ask to save the edits:
                if(passwordTarget != null) {
                    // Writes the header title into the entry first, so the hasChanges and hasTitle
                    // checks below include a title that is still being typed.
                    passwordTarget.saveHeaderTitle()
                    // if the entry has no title, don't ask to save!
                    if (highlightedPasswordEntry.hasChanges() && highlightedPasswordEntry.hasTitle()) {
                        val isNewPasswordEntry = (highlightedPasswordEntry.entryId == -1)

                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(resources.getString(R.string.AskSaveChangesMadeHeader))
                        builder.setMessage(resources.getString(R.string.AskSaveChangesMadeMessage))
                        builder.setCancelable(true)

                            // Each listener receives the requested entryId, edit and categoryId so
                            // it can finish the switch after the user decides.
                            builder.setPositiveButton(resources.getString(R.string.Save), SaveClickListener(passwordTarget, this, entryId, edit, categoryId))
                            builder.setNeutralButton(resources.getString(R.string.CANCEL), CancelClickListener(passwordTarget, this, entryId, edit, categoryId))
                            builder.setNegativeButton(resources.getString(R.string.NO), NoClickListener(isNewPasswordEntry, highlightedPasswordEntry, passwordTarget, this, entryId, edit, categoryId))

                        val alertDialog = builder.create()
                        alertDialog.show()
                    } else {
                        showEntryFragment(entryId, TRANSITION_RIGHT, edit, categoryId)
                    }
                } else {
                    showEntryFragment(entryId, TRANSITION_RIGHT, edit, categoryId)
                }
            } else {
                // load editor:
                showEntryFragment(entryId, TRANSITION_RIGHT, edit, categoryId)
            }
        }
    }

    internal class SaveClickListener(private val passwordTarget: PasswordEntryEditFragment, private val activity: MainActivity, private val entryId: Int,
                                     private val edit: Boolean, private val categoryId: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, id: Int) {
            // Saving completes through a callback, so the requested entry is shown only after
            // saveEntryThen reports whether a new entry was created.
            passwordTarget.saveEntryThen { isNewPasswordEntry: Boolean ->
                activity.showEntryFragment(entryId, TRANSITION_RIGHT, edit, categoryId)
                if (isNewPasswordEntry) showMessageSnackbar(activity, activity.findContentView(), activity.getString(R.string.PasswordEntry_Successfully_Created))
                else showMessageSnackbar(activity, activity.findContentView(), activity.getString(R.string.PasswordEntry_Successfully_Saved))
            }
            // Save and wait for callback!
        }
    }

    internal class CancelClickListener(passwordTarget: PasswordEntryEditFragment, private val activity: MainActivity, entryId: Int,
                                       edit: Boolean, categoryId: Int) : DialogInterface.OnClickListener {
        /**
         * Cancel keeps the editor open and only clears the list selection, so the list no longer
         * highlights the requested entry.
         */
        override fun onClick(dialogInterface: DialogInterface, id: Int) {
            // unselect:
            // -> scroll back to highlighted fragment:
            val dataFragment = activity.findDataFragment()
            if (dataFragment != null) {
                val passwordDataFragment = dataFragment.getPasswordDataFragment()
                passwordDataFragment?.selectItemAndScroll(null, false, false)
            }
        }
    }

    internal class NoClickListener(
            private val isNewPasswordEntry: Boolean,
            private val highlightedPasswordEntry: PasswordEntry,
            passwordTarget: PasswordEntryEditFragment,
            private val activity: MainActivity,
            private val entryId: Int,
            private val edit: Boolean,
            private val categoryId: Int) : DialogInterface.OnClickListener {
        /**
         * Discarding changes to an existing entry reloads it from the database and notifies
         * listeners of the change; an entry with id -1 has no stored copy and is simply dropped.
         */
        override fun onClick(dialogInterface: DialogInterface, id: Int) {
            // do not save!
            if (!isNewPasswordEntry) {
                highlightedPasswordEntry.reload(DatabaseHelper.getInstance(activity.applicationContext), activity)
                App.getInstance().notifyChange(1, 0, highlightedPasswordEntry.entryId)
            }
            activity.showEntryFragment(entryId, TRANSITION_RIGHT, edit, categoryId)
        }
    }

    fun onArchivePasswordEntry(passwordEntry: PasswordEntry) {
        // dismiss any previous progress dialog:
        progressDialog?.dismiss()

        val instance = DatabaseHelper.getInstance(this)
        // The returned dialog replaces the previous one, so only the latest task's dialog is
        // tracked.
        progressDialog = DatabaseTasks.startProOnlyEntryTask(passwordEntry, this, instance, findContentView())
    }

    fun onDeletePasswordEntry(entryId: Int) {
        // dismiss any previous progress dialog:
        progressDialog?.dismiss()

        val instance = DatabaseHelper.getInstance(this)
        progressDialog = DatabaseTasks.deleteEntryById(entryId, this, instance)
    }

    /**
     * Gives snackbars their anchor: the content view in split screen, otherwise the data
     * fragment's view, which is null if that fragment is not attached.
     */
    fun findContentView(): View? {
        val dataFragment = findDataFragment()

        return if (AppSettings.getSplitScreen(this)) {
            findViewById(R.id.content)
        } else {
            dataFragment?.view
        }
    }

    // Fragment handling: ----------------------------------------------------------------------------------------------
    fun findDataFragment(): DataFragment? {
        val splitScreen = AppSettings.getSplitScreen(this)
        return if (splitScreen) {
            val dataFragmentSplit = supportFragmentManager.findFragmentById(ResourceIds.dataFragmentSplit)
            dataFragmentSplit as? DataFragment
        } else {
            val dataFragment = supportFragmentManager.findFragmentById(ResourceIds.dataFragment)
            dataFragment as? DataFragment
        }
    }

    /**
     * Every entry switch goes through this method, and each call starts by clearing the current
     * entry. Existing ids are reloaded when they have unsaved changes. An id missing from the
     * entry list becomes -1, so showEntryFragment(7, ...) with no entry 7 shows entry -1.
     * categoryId defaults to -1.
     */
    fun showEntryFragment(entryId_: Int, transitionAnimation: Int, createNew: Boolean, categoryId: Int = -1) {
        // always clear secured objects
        App.getInstance().setCurrentEntry(null)

        var entryId = entryId_
        if (entryId > -1) {
            // reload the entry if it has unsaved changes, fall back to -1 if it doesn't exist:
            val entryList = App.getInstance().getEntryList()
            val currentPasswordEntry = entryList?.findById(entryId)
            if (currentPasswordEntry != null) {
                if (currentPasswordEntry.hasChanges()) {
                    currentPasswordEntry.reload(DatabaseHelper.getInstance(applicationContext), this)
                }
            } else {
                entryId = -1
            }
        }

        // check which fragment is already shown, check the entryId and
        // only replace if different entryId (avoid instantiating the same entry):
        var passwordTarget: PasswordEntryEditFragment? = null
        var passwordEntryFragment: PasswordEntryFragment? = null
        // Only one of passwordTarget and passwordEntryFragment can be set, depending on the type
        // of fragment currently in entry_container.
        if (findViewById<View>(R.id.entry_container) != null && supportFragmentManager.findFragmentById(R.id.entry_container) is PasswordEntryEditFragment) {
            passwordTarget = supportFragmentManager.findFragmentById(R.id.entry_container) as PasswordEntryEditFragment
        } else if (findViewById<View>(R.id.entry_container) != null && supportFragmentManager.findFragmentById(R.id.entry_container) is PasswordEntryFragment) {
            passwordEntryFragment = supportFragmentManager.findFragmentById(R.id.entry_container) as PasswordEntryFragment
        }

        // Without an entry_container view in the current layout, no fragment changes; only the
        // keyboard dismissal and the list selection below still run.
        if (null != findViewById<View>(R.id.entry_container)) {
            val ft = supportFragmentManager.beginTransaction()

            // either replace or add new fragment:
            if (createNew) {
                // Only replace if the edit fragment is not yet initialized OR it
                // is not the same as the requested one:
                if (    passwordTarget == null ||
                        passwordTarget.entryId != entryId) {
                    // has any other fragment before!
                    if (    passwordTarget != null ||
                            passwordEntryFragment != null) {
                        // select transition:
                        when (transitionAnimation) {
                            TRANSITION_RIGHT -> ft.setCustomAnimations(0, R.anim.slide_out_right)
                            TRANSITION_DOWN -> ft.setCustomAnimations(0, R.anim.slide_out_down)
                            TRANSITION_UP -> ft.setCustomAnimations(0, R.anim.slide_out_up)
                        }
                    }
                    val fragment = PasswordEntryEditFragment.newInstance(entryId, categoryId)
                    ft.replace(R.id.entry_container, fragment)
                    ft.commit()
                }
            } else {
                // only replace if the overview fragment is not yet initialized
                // OR it is not the same as the requested one:
                if (    passwordEntryFragment == null ||
                        passwordEntryFragment.entryId != entryId) {
                    if (    passwordTarget != null ||
                            passwordEntryFragment != null) {
                        // select transition:
                        when (transitionAnimation) {
                            TRANSITION_RIGHT -> ft.setCustomAnimations(0, R.anim.slide_out_right)
                            TRANSITION_DOWN -> ft.setCustomAnimations(0, R.anim.slide_out_down)
                            TRANSITION_UP -> ft.setCustomAnimations(0, R.anim.slide_out_up)
                        }
                    }
                    val _passwordEntryFragment = PasswordEntryFragment.newInstance(entryId)
                    ft.replace(R.id.entry_container, _passwordEntryFragment)
                    ft.commit()
                }
            }
        }

        // Scroll list to position:
        // make sure the keyboard is not open:
        ActivityDismisser.dismiss(this@MainActivity, this@MainActivity)

        val dataFragment = findDataFragment()
        if (dataFragment != null) {
            val passwordDataFragment = dataFragment.getPasswordDataFragment()
            // Highlights the shown entry in the list, including -1 when the requested entry could
            // not be found.
            passwordDataFragment?.selectItem(entryId)
        }
    }

    private fun showStoragePermissionDialog() {
        // The snackbar action opens this app's system details screen, where the storage permission
        // can be granted.
        showSnackbar(this, findContentView(), R.string.Permission_Denied_Storage_Detailled, R.string.Change) {
            val intent2 = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
            startActivity(intent2)
        }
    }

    // Companion object
    companion object {
        /**
         * Transition codes read by showEntryFragment to choose the exit animation of the replaced
         * fragment.
         */
        const val TRANSITION_RIGHT = 1
        const val TRANSITION_DOWN = 2
        const val TRANSITION_UP = 3
    }
}
