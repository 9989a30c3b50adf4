/*
 * Hosts the view and edit screens for one password entry by swapping a PasswordEntryFragment and a
 * PasswordEntryEditFragment in R.id.container. onCreate reads the entry id and mode from the
 * intent extras. onPostCreate then shows the first fragment and subscribes to App's change stream,
 * finishing with RESULT_OK on certain change codes. The fragments' edit, copy, save and delete
 * callbacks go through showFragment, which keeps one overview instance for reuse and stacks the
 * edit fragment above it. Back and Up share handleBackNavigation, which may ask whether to save
 * pending changes and otherwise reloads the stored entry to drop them.
 */
package com.obteren.passwordsafe.passwordentry

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import unnamed.ActivityDismisser
import io.reactivex.functions.Action
import unnamed.AlarmHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.App
import io.reactivex.functions.Consumer
import unnamed.DatabaseHelper
import unnamed.PasswordEntryEditFragment
import unnamed.PasswordEntryFragment
import io.reactivex.disposables.Disposable
import unnamed.SessionManager
import unnamed.Toasts
import io.reactivex.schedulers.Schedulers

class PasswordEntryAddEditActivity : BaseActivity(), PasswordEntryFragment.EntryActionListener, PasswordEntryEditFragment.OnSaveClickListener  {

    /**
     * -1 means no stored entry; with no entry_id extra the screen opens a new entry in edit mode.
     */
    private var entryId: Int = -1
    /**
     * Chooses the first fragment in onPostCreate: true shows the edit fragment, false the
     * overview.
     */
    private var editMode: Boolean = false
    /**
     * Read from the extras only in edit mode, and passed to every edit fragment that
     * showFragmentInternally creates.
     */
    private var categoryId: Int = -1
    /**
     * Kept after the edit fragment replaces the overview, so a return to the overview reuses this
     * instance instead of building a new one; cleared in onDestroy.
     */
    private var overviewFragment: PasswordEntryFragment? = null
    /**
     * True between onResume and onPause; it picks the commit style in showFragmentInternally.
     */
    private var resumed: Boolean = false

    private var disposable: Disposable? = null
    /**
     * The save-changes prompt is held so that a repeated back press replaces it and onDestroy can
     * dismiss it instead of leaving a shown window behind.
     */
    private var dialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        registerReceiver(logoutReceiver, createLogoutFilter())

        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)

        setContentView(R.layout.activity_passwordentry)

        val intent = intent
        val extras = intent.extras

        // With no extras the defaults stand: entryId -1 and editMode false, so the overview is
        // requested for id -1.
        if (extras != null) {
            val isExistingEntry = extras.containsKey("entry_id")

            if (isExistingEntry) {
                this.entryId = extras.getInt("entry_id", -1)
                // Both the key and a true value are needed, e.g. extras {entry_id=5} open entry 5
                // in the overview, while {entry_id=5, edit=true} open it for editing.
                this.editMode = extras.containsKey("edit") && extras.getBoolean("edit")
            } else {
                this.entryId = -1
                this.editMode = true
            }

            // An opening in the overview ignores any category_id extra.
            if (editMode && extras.containsKey("category_id")) {
                this.categoryId = extras.getInt("category_id", -1)
            }
        }
    }

    override fun onEditClicked() {
        // Edits the entry held as App's current entry, not entryId, and uses presentation type 2
        // for a slide-down exit animation.
        val entry = App.getInstance().currentEntry
        if (entry != null) {
            showFragment(entry.entryId, 2, true)
        }
    }

    override fun onEntryCopied(entryId: Int) {
        // The copy callback can arrive after the activity is destroyed, and then it returns
        // without touching fragments.
        if (this.isDestroyed) {
            return
        }
        // From here on entryId names the copy, not the entry the screen was opened with.
        this.entryId = entryId
        this.showFragment(entryId, 1, false)
    }

    override fun onSaveClicked(entryId: Int, hasFocusedPasswordHeader: Boolean) {
        // Returns to the overview and then shows the toast on whatever fragment the container
        // holds; hasFocusedPasswordHeader picks the Created message over the Saved one.
        showFragment(entryId, 1, false)
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment != null) {
            if (hasFocusedPasswordHeader) {
                Toasts.show(fragment, R.string.PasswordEntry_Successfully_Created)
            } else {
                Toasts.show(fragment, R.string.PasswordEntry_Successfully_Saved)
            }
        }
    }

    override fun onEntryDeletedOrArchived() {
        // The caller gets RESULT_OK with an empty Intent that carries no extras.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Puts the edit fragment (distinct true) or the overview (distinct false) for specifiedEntryId
     * into the container, and does nothing when that view of that id is already shown.
     * presentationType picks the exit animation of the outgoing fragment: 1 slides right, 2 down,
     * 3 up, and other values or an empty container get none. ActivityDismisser.dismiss runs at the
     * end whether or not anything was committed.
     */
    private fun showFragmentInternally(specifiedEntryId: Int, presentationType: Int, distinct: Boolean) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        // The overview is remembered whenever it is the visible fragment, so a later overview
        // request can reuse it.
        val currentEditFragment: PasswordEntryEditFragment? = if (currentFragment is PasswordEntryEditFragment) currentFragment else null
        if (currentFragment is PasswordEntryFragment) {
            overviewFragment = currentFragment
        }
        val transaction = supportFragmentManager.beginTransaction()

        if (distinct) {
            // For example, asking to edit entry 7 while the edit fragment for 7 is shown commits
            // nothing.
            if (currentEditFragment == null || currentEditFragment.entryId != specifiedEntryId) {
                if (currentEditFragment != null || overviewFragment != null) {
                    when (presentationType) {
                        1 -> transaction.setCustomAnimations(0, R.anim.slide_out_right)
                        2 -> transaction.setCustomAnimations(0, R.anim.slide_out_down)
                        3 -> transaction.setCustomAnimations(0, R.anim.slide_out_up)
                    }
                }
                val targetFragment = PasswordEntryEditFragment.newInstance(specifiedEntryId, categoryId)
                transaction.replace(R.id.container, targetFragment)

                // The edit fragment goes on the back stack only when it replaces the overview, so
                // back pops to that overview; over another edit fragment or an empty container it
                // is not stacked.
                if (supportFragmentManager.findFragmentById(R.id.container) is PasswordEntryFragment) {
                    transaction.addToBackStack(null)
                }
                transaction.commit()
            }
        } else {
            // A reused overview that already shows the wanted id commits nothing.
            if (overviewFragment == null || overviewFragment!!.entryId != specifiedEntryId) {
                if (currentEditFragment != null || overviewFragment != null) {
                    when (presentationType) {
                        1 -> transaction.setCustomAnimations(0, R.anim.slide_out_right)
                        2 -> transaction.setCustomAnimations(0, R.anim.slide_out_down)
                        3 -> transaction.setCustomAnimations(0, R.anim.slide_out_up)
                    }
                }

                val existingOverviewFragment = overviewFragment != null
                overviewFragment = ensureAndGetOverviewFragment(specifiedEntryId)
                val targetOverviewFragment = overviewFragment

                if (targetOverviewFragment != null) {
                    transaction.replace(R.id.container, targetOverviewFragment)

                    // A reused instance keeps its old state, so it is pointed at the new id and
                    // told to load it; a new instance gets the id through newInstance.
                    if (existingOverviewFragment && targetOverviewFragment.entryId != specifiedEntryId) {
                        targetOverviewFragment.entryId = specifiedEntryId
                        targetOverviewFragment.loadPasswordEntry()
                    }

                    // While resumed, the whole back stack (any edit fragment stacked over the
                    // overview) is cleared first, so back from the overview finishes. When not
                    // resumed, state may already be saved, and commitAllowingStateLoss avoids the
                    // IllegalStateException that a plain commit throws then.
                    if (resumed) {
                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        supportFragmentManager.executePendingTransactions()
                        transaction.commit()
                    } else {
                        supportFragmentManager.executePendingTransactions()
                        transaction.commitAllowingStateLoss()
                    }
                }
            }
        }
        ActivityDismisser.dismiss(this, this)
    }

    private fun showFragment(specifiedEntryId: Int, presentationType: Int, distinct: Boolean) {
        // Once the activity is finishing, no fragment is shown.
        if (isFinishing) {
            return
        }
        this.showFragmentInternally(specifiedEntryId, presentationType, distinct)
    }

    override fun onDestroy() {
        // Dismissing the dialog here avoids a leaked window, and disposing stops change events
        // from reaching a destroyed activity.
        dialog?.dismiss()
        dialog = null
        clearDisposable()
        overviewFragment = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        this.resumed = true
        // Pairs with onPause: coming back cancels the auto-lock alarm that onPause scheduled.
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)
    }

    private fun popOrFinish() {
        popBackStackOrFinish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware back key is consumed and takes the same path as the Up item in
        // onOptionsItemSelected.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityDismisser.dismiss(this, this)
            handleBackNavigation()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                ActivityDismisser.dismiss(this, this)
                handleBackNavigation()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Auto-lock is scheduled only while the session is unlocked. onResume cancels it again.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
        resumed = false
    }

    /**
     * From the edit fragment, when the entry has a title and unsaved changes, a dialog offers Save
     * (save, RESULT_OK, then pop back or finish), Cancel (stay) or No (discard). In every other
     * case pending changes are dropped and RESULT_CANCELED is set. The edit fragment then pops
     * back or finishes, while the overview finishes at once.
     */
    private fun handleBackNavigation() {
        val editFragment = supportFragmentManager.findFragmentById(R.id.container) as? PasswordEntryEditFragment
        val entries = App.getInstance().entryList
        val entry = App.getInstance().currentEntry
        if (editFragment != null) {
            // Runs before hasChanges is checked, so whatever it writes takes part in that check.
            editFragment.saveHeaderTitle()
            if (entry != null && entry.hasChanges() && entry.hasTitle()) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(resources.getString(R.string.AskSaveChangesMadeHeader))
                builder.setMessage(resources.getString(R.string.AskSaveChangesMadeMessage))
                builder.setCancelable(true)
                builder.setPositiveButton(resources.getString(R.string.Save)) { _, _ ->
                    editFragment.saveEntryThen {
                        setResult(Activity.RESULT_OK, null)
                        popOrFinish()
                    }
                }
                builder.setNegativeButton(resources.getString(R.string.CANCEL), NoOpClickListener)
                builder.setNeutralButton(resources.getString(R.string.NO)) { _, _ ->
                    if (entries != null && entry.entryId > -1) {
                        val managedEntry = entries.findById(entry.entryId)
                        managedEntry?.reload(DatabaseHelper.getInstance(applicationContext), this)
                        App.getInstance().notifyChange(1, 0, entry.entryId)
                    }
                    setResult(Activity.RESULT_CANCELED, null)
                    popOrFinish()
                }

                // A prompt left from an earlier back press is dismissed, so only one is shown.
                dialog?.dismiss()
                val newDialog = builder.create()
                dialog = newDialog
                newDialog.show()
            } else {
                // Changes on an entry with no title are dropped without a prompt, and only a
                // stored entry (id above -1) is reloaded.
                if (entry != null && entry.hasChanges() && entries != null && entry.entryId > -1) {
                    val managedEntry = entries.findById(entry.entryId)
                    managedEntry?.reload(DatabaseHelper.getInstance(applicationContext), this)
                }
                setResult(Activity.RESULT_CANCELED, null)
                popBackStackOrFinish()
            }
        } else {
            // From the overview, pending changes are dropped the same way, and the activity
            // finishes instead of popping the back stack.
            if (entry != null && entry.hasChanges() && entries != null && entry.entryId > -1) {
                val managedEntry = entries.findById(entry.entryId)
                managedEntry?.reload(DatabaseHelper.getInstance(applicationContext), this)
            }

            setResult(Activity.RESULT_CANCELED, null)
            finish()
        }
    }

    /**
     * With an edit fragment stacked over the overview, popping shows the overview again; with an
     * empty back stack, such as an edit screen that was opened directly, the activity finishes.
     */
    private fun popBackStackOrFinish() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            val transaction = supportFragmentManager.beginTransaction()
            supportFragmentManager.popBackStackImmediate()
            supportFragmentManager.executePendingTransactions()
            transaction.commit()
        } else {
            finish()
        }
    }

    private fun clearDisposable() {
        disposable?.dispose()
        disposable = null
    }

    private fun setDisposable(d: Disposable) {
        disposable = d
    }

    /**
     * Any earlier subscription is dropped first, so a repeated call never leaves two. Events are
     * pairs, and the screen finishes with RESULT_OK when the second value is 0 and the first is 2
     * or 3, e.g. (3, 0) finishes while (3, 1) and (1, 0) do not. Errors and completion are
     * ignored, and the Disposable arrives through onSubscribe so onDestroy can dispose it.
     */
    @SuppressLint("CheckResult")
    private fun observeSaveResult() {
        clearDisposable()
        App.getInstance().changes
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { (first, second) ->
                    if (second == 0
                            && (first == 3
                            || first == 2)) {
                        finishAndNotifyStateChange()
                    }
                }, ErrorConsumer, EmptyAction) { d -> setDisposable(d) }
    }

    private fun finishAndNotifyStateChange() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Without a loaded entry list nothing can be shown, so the activity finishes at once. A
        // fragment that is already in the container, as after recreation, is kept rather than
        // replaced.
        if (App.getInstance().entryList != null) {
            if(supportFragmentManager.findFragmentById(R.id.container) == null) {
                showFragment(this.entryId, 1, editMode)
            }
            observeSaveResult()
        } else {
            finish()
        }
    }

    /**
     * Returns the remembered overview when there is one and ignores entryId; the caller points it
     * at the right id.
     */
    private fun ensureAndGetOverviewFragment(entryId: Int): PasswordEntryFragment? {
        return if (overviewFragment != null) {
            overviewFragment
        } else {
            PasswordEntryFragment.newInstance(entryId)
        }
    }

    /**
     * Shared no-op handlers: Cancel only closes the dialog, and errors and completion on the
     * change stream are swallowed.
     */
    companion object {
        private object NoOpClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
            }
        }

        private object ErrorConsumer : Consumer<Throwable> {
            override fun accept(t: Throwable?) {
            }
        }

        private object EmptyAction : Action {
            override fun run() {
            }
        }
    }
}
