/*
 * Broadcast receiver that clears the clipboard each time it is triggered.
 */
package com.obteren.passwordsafe.receiver

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import unnamed.AppSettings
import unnamed.ClipboardUtils
import unnamed.DebugLog

@SuppressLint("HandlerLeak")
class ClipboardClearingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            ClipboardUtils.clearClipboard(context)
        }
        catch(e: Exception) {
            // Any Exception from clearing is swallowed. Its stack trace is written to the debug
            // log only when AppSettings.isUnsupported() returns true.
            if (AppSettings.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e))
            }
        }
    }
}
