/*
 * Ends the session when its broadcast arrives. It flags a forced logout, clears the session, locks
 * the app, drops the pro status instance and deletes temporary files, in that order.
 */
package com.obteren.passwordsafe.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import unnamed.AppSettings
import unnamed.EntryManager
import unnamed.DebugLog
import unnamed.App
import unnamed.ProStatusBus
import unnamed.SessionManager

class AutoLockReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }

        try {
            AppSettings.setForceLogout(context, true)
            SessionManager.clearSession(context, true)
            App.lock()
            ProStatusBus.clearInstance()
            EntryManager.deleteTempFiles(context)
        }
        catch (e: Exception) {
            // A failing step skips the steps after it. The stack trace is logged only when
            // AppSettings.isUnsupported() returns true.
            if (AppSettings.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e))
            }
        }
    }
}
