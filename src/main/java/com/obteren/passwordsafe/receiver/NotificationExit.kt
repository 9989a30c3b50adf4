/*
 * Activity with no layout that, on creation, flags a forced logout, clears the session and
 * finishes immediately.
 */
package com.obteren.passwordsafe.receiver

import android.app.Activity
import android.os.Bundle
import unnamed.AppSettings
import unnamed.SessionManager

class NotificationExit : Activity() {

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(null)
        AppSettings.setForceLogout(this, true)
        SessionManager.clearSession(this, true)
        finish()
    }
}
