/*
 * Registers a screen-off receiver when the application starts and runs a one-off settings
 * migration keyed on the installed version name. When the screen turns off, the receiver tears
 * down an unlocked session, but only if the auto-lock-on-screen-off setting is on and premium
 * status holds. The receiver is registered on the application itself, so this handling does not
 * depend on any activity being open.
 */
package com.obteren.passwordsafe

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import unnamed.App
import unnamed.AppSettings
import unnamed.Crypt
import unnamed.EntryManager
import unnamed.PremiumStatus
import unnamed.ProStatusBus
import unnamed.SessionManager

abstract class AbsPasswordSafeApplication : Application() {

    private val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent gives a null action, which never equals ACTION_SCREEN_OFF, so such a
            // broadcast is ignored.
            if (Intent.ACTION_SCREEN_OFF == intent?.action) {
                //lock an unlocked app and clear its session when the screen is turned off
                if (AppSettings.Accessors.getAutoLockScreenOff(context) && PremiumStatus.isPremium()) {
                    // Nothing is torn down if the app is already locked, so repeated screen-off
                    // broadcasts do no extra work.
                    if (App.getInstance().isUnlocked()) {
                        SessionManager.clearSession(context, true)
                        App.lock()
                        ProStatusBus.clearInstance()
                        Crypt.wipe()
                        EntryManager.deleteTempFiles(context)
                    }
                }
            }
        }
    }

    private fun createScreenOffFilter(): IntentFilter {
        val iFilter = IntentFilter()
        // Only ACTION_SCREEN_OFF is added, so this registration delivers no other broadcasts to
        // the receiver.
        iFilter.addAction(Intent.ACTION_SCREEN_OFF)
        return iFilter
    }

    /**
     * Runs a settings migration when the installed version name starts with "6.5.0"
     */
    private fun runVersionMigration() {
        // A null version name compares as false and skips the migration; any name with that prefix
        // runs it, e.g. "6.5.0" or "6.5.01", but not "6.5.1".
        applicationContext?.let { c ->
            c.packageManager?.getPackageInfo(packageName, 0)?.let { pi ->
                if (pi.versionName?.startsWith("6.5.0") == true) {
                    AppSettings.Accessors.migrateTheme(c)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(logoutReceiver, createScreenOffFilter())
        runVersionMigration()
    }

}
