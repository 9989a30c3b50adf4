/*
 * Base activity that adds theme selection, a navigation bar color taken from the theme, optional
 * screenshot blocking, a logout broadcast receiver, and a subscription that recreates the activity
 * when the pro status bus reports a change. onCreate applies the theme before super.onCreate and
 * then subscribes. onDestroy disposes the subscription and unregisters the receiver, which
 * subclasses register themselves.
 */
package com.obteren.passwordsafe.ui.views

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.WindowManager
import unnamed.AlarmHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AppSettings
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import unnamed.ProStatusBus

@SuppressLint("Registered")
open class BaseActivity : BaseBillingActivity() {

    private var subscription: Disposable? = null
    @JvmField
    protected val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            AlarmHelper.cancelAutoLock(context)
            onLogout(context)
        }
    }

    fun releaseBillingSubscription() {
        subscription?.dispose()
        subscription = null
    }

    fun createLogoutFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("com.obteren.passwordsafe.ACTION_LOGOUT")
        return filter
    }

    /**
     * Each read builds a new filter.
     */
    val logoutFilter: IntentFilter
        get() = createLogoutFilter()

    fun getLogoutReceiver(): BroadcastReceiver {
        return logoutReceiver
    }

    /**
     * Disposes any earlier subscription first, so at most one is live. A true value recreates the
     * activity on the main thread, errors are dropped, and the Disposable is kept from the
     * onSubscribe callback.
     */
    @SuppressLint("CheckResult")
    fun subscribeToChanges() {
        releaseBillingSubscription()
        ProStatusBus.getInstance().changes
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ changed ->
                if (changed) {
                    recreate()
                }
            }, {
                // ignored
            },
                {
                },
                {
                    subscription = it
                })
    }

    /**
     * Sets the theme chosen in the settings; it must run before super.onCreate.
     */
    fun applyTheme() {
        setTheme(AppSettings.getThemeStyle(this))
    }

    open fun onLogout(context: Context) {
        finish()
    }

    fun unregisterLogoutReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, so subclasses that skip registration still reach super.onDestroy.
            unregisterReceiver(logoutReceiver)
        } catch (ignored: Exception) {
        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstance: Bundle?) {
        applyTheme()
        super.onCreate(savedInstance)
        // Reads colorPrimaryDark from the theme just applied, with 0 as the fallback, and uses it
        // for the navigation bar.
        val array = obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimaryDark))
        val color = array.getColor(0, 0)
        array.recycle()
        window.navigationBarColor = color
        // FLAG_SECURE keeps the window out of screenshots and screen recordings unless the setting
        // allows them.
        if (!AppSettings.getAllowScreenshots(this)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        subscribeToChanges()
    }

    override fun onDestroy() {
        releaseBillingSubscription()
        unregisterLogoutReceiver()
        super.onDestroy()
    }

}
