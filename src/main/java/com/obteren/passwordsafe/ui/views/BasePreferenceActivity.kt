/*
 * Hosts settings screens that lock by finishing, runs the login and auto-lock cycle around the
 * lifecycle, and shows preference fragments in a container with a back stack. onCreate registers a
 * receiver for screen-off and the logout broadcast, applies the theme and window flags, and
 * subscribes to ProStatusBus so the activity recreates when the status turns true; onDestroy
 * removes the subscription and the receiver. onResume demands a login while the app is locked and
 * cancels the auto-lock alarm, which onPause schedules again while the app is unlocked. The back
 * key and the home button pop one fragment or finish the activity.
 */
package com.obteren.passwordsafe.ui.views

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.WindowManager
import com.obteren.passwordsafe.huawei.R
import unnamed.AlarmHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import unnamed.App
import unnamed.AppSettings
import unnamed.BasePreferenceFragment
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import unnamed.PremiumStatus
import unnamed.ProStatusBus
import unnamed.SessionManager
import io.reactivex.schedulers.Schedulers

@SuppressLint("Registered")
open class BasePreferenceActivity : BaseBillingActivity() {

    /**
     * Holds the ProStatusBus subscription. It is set from the onSubscribe callback and cleared by
     * disposeSubscription.
     */
    private var disposable : Disposable? = null

    /**
     * Read only in onCreate, so setDialogMode must be called before that point to switch to the
     * dialog theme and skip the navigation bar colouring.
     */
    private var dialogMode = false
    /**
     * One-shot flag: when the intent has no extras, onResume skips the login demand once and then
     * resets the flag.
     */
    private var skipLoginCheck: Boolean = false
    val screenOffReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A screen-off locks only when the auto-lock-on-screen-off setting is on and the user
            // is premium. Any other delivered action, which here means the logout action from
            // createReceiverFilter, and also a screen-off arriving with a null context, cancels
            // the pending auto-lock and locks unconditionally.
            if (intent?.action == Intent.ACTION_SCREEN_OFF && context != null) {
                if (AppSettings.Accessors.getAutoLockScreenOff(context)
                    && PremiumStatus.isPremium()) {
                    lock()
                }
            } else {
                AlarmHelper.cancelAutoLock(context)
                lock()
            }
        }
    }

    fun createReceiverFilter(): IntentFilter {
        val filter = IntentFilter()
        // Custom logout broadcast, handled by the else branch of the receiver.
        filter.addAction("com.obteren.passwordsafe.ACTION_LOGOUT")
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        return filter
    }

    fun lock() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // A login is demanded only while the app is locked. With extras present, the only
        // exemption is an action extra equal to fromLogin; without extras, skipLoginCheck exempts
        // a single resume.
        if (!App.getInstance().isUnlocked()) {
            if (intent.extras != null) {
                if (intent.extras != null && intent.extras!!.containsKey("action")) {
                    val action = intent.extras?.getString("action")
                    if (action != "fromLogin") {
                        SessionManager.requireLogin(
                            this.applicationContext
                        )
                    }
                } else {
                    SessionManager.requireLogin(
                        this.applicationContext
                    )
                }
            } else {
                if (!skipLoginCheck) {
                    SessionManager.requireLogin(this.applicationContext)
                } else {
                    skipLoginCheck = false
                }
            }
        }
        // The auto-lock alarm is always cancelled on return to the foreground, pairing with the
        // scheduling in onPause.
        AlarmHelper.cancelAutoLock(this.applicationContext)
    }

    public override fun onPause() {
        super.onPause()
        // The alarm is armed only while the app is unlocked, so leaving a locked screen schedules
        // nothing.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(
                applicationContext
            )
        }
    }

    fun setSkipLoginCheck(v: Boolean) {
        skipLoginCheck = v
    }

    fun setDialogMode(v: Boolean) {
        dialogMode = v
    }

    override fun onDestroy() {
        disposeSubscription()
        // unregisterReceiver throws if the receiver is not registered, and that exception is
        // swallowed here.
        try {
            unregisterReceiver(screenOffReceiver)
        } catch (e: Exception) {
            // ignore
        }
        super.onDestroy()
    }

    @SuppressLint("NewApi")
    override fun onCreate(bundle: Bundle?) {
        // Registered before super.onCreate, so the receiver stays active until onDestroy.
        registerReceiver(screenOffReceiver, createReceiverFilter())
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        if (!dialogMode) {
            setTheme(AppSettings.Accessors.getActionBarThemeStyle(this))
        } else {
            setTheme(AppSettings.Accessors.getDialogThemeStyle(this))
        }
        super.onCreate(bundle)
        setContentView(R.layout.activity_preferences)
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
        if (!dialogMode) {
            val typedArrayObtainStyledAttributes =
                obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimaryDark))
            // Falls back to 0 when the theme lacks colorPrimaryDark. The TypedArray is recycled
            // once the value has been read.
            val color = typedArrayObtainStyledAttributes.getColor(0, 0)
            typedArrayObtainStyledAttributes.recycle()
            window.navigationBarColor = color
        }
        // When the setting disallows screenshots, FLAG_SECURE keeps the window out of screenshots
        // and the recents preview.
        if (!AppSettings.Accessors.getAllowScreenshots(this)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        subscribeToThemeChanges()
    }

    fun showFragment(fragment: BasePreferenceFragment, title: Int? = null) {
        val transaction = supportFragmentManager.beginTransaction()
        // Replaces whatever is in the settings container and records the change, so each shown
        // fragment adds one back stack entry.
        transaction.replace(R.id.settings, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
        if (title != null) {
            setTitle(title)
        }
    }

    fun popBackStackOrFinish() {
        val fm = supportFragmentManager
        // With one entry or none left, the activity finishes instead of popping. When the first
        // fragment was shown through showFragment, going back from it therefore closes the screen
        // rather than leaving the container empty.
        if (fm != null && fm.backStackEntryCount > 1) {
            val transaction = fm.beginTransaction()
            fm.popBackStack()
            fm.executePendingTransactions()
            transaction.commit()
        } else {
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popBackStackOrFinish()
            // Returning true consumes the back key, so the default back handling does not also
            // run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            popBackStackOrFinish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Unlike the back key and home paths, up navigation pops even the last entry, and it falls
        // back to the default only when nothing was popped.
        return if (supportFragmentManager.popBackStackImmediate()) {
            true
        } else super.onSupportNavigateUp()
    }

    @SuppressLint("CheckResult")
    fun subscribeToThemeChanges() {
        // Disposing first keeps at most one subscription alive when this method is called again.
        disposeSubscription()
        ProStatusBus.getInstance().changes
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Boolean> {
                override fun accept(b: Boolean) {
                    // Only true values trigger recreate, which runs onDestroy and onCreate again
                    // and so replaces this subscription.
                    if (b) {
                        recreate()
                    }
                }
            }, IgnoreErrorConsumer.instance, NoOpRunnable.instance, object : Consumer<Disposable> {
                // The disposable is captured in the onSubscribe consumer because the return value
                // of subscribe is discarded.
                override fun accept(disposable: Disposable?) {
                    this@BasePreferenceActivity.disposable = disposable
                }
            })
    }

    fun disposeSubscription() {
        disposable?.dispose()
        disposable = null
    }

    /**
     * Shared completion action that does nothing.
     */
    private class NoOpRunnable : Action {
        override fun run() {
        }

        companion object {
            val instance = NoOpRunnable()
        }
    }

    /**
     * Shared error consumer. Errors from the status stream are dropped here instead of reaching
     * RxJava's default error handler.
     */
    private class IgnoreErrorConsumer<T> : Consumer<Throwable?> {
        override fun accept(error: Throwable?) {
            // ignore
        }

        companion object {
            val instance = IgnoreErrorConsumer<Throwable?>()
        }
    }

}
