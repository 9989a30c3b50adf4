/*
 * Hosts the archive screen. It sets the layout and a toolbar whose up button finishes the
 * activity, and it sets a fade exit transition. It schedules the auto-lock alarm on pause and
 * cancels it on resume, and each resume also asks SessionManager to require login.
 */
package com.obteren.passwordsafe.archive

import android.os.Bundle
import android.transition.Fade
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import unnamed.AlarmHelper
import unnamed.App
import unnamed.ResourceIds
import unnamed.SessionManager

class ArchiveActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerReceiver(logoutReceiver, createLogoutFilter())
        super.onCreate(savedInstanceState)
        // Clearing the window background drops one drawing layer behind the layout.
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_archive)

        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.Extended_Header_Archive)

        //setup fade exit transition
        val window = window
        val fade = Fade()
        window.exitTransition = fade
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up button enabled in onCreate; all other items go to the base
        // class.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        //while the app is unlocked, schedule an auto-lock; onResume(...) cancels it again
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Cancelling on every resume means a scheduled auto-lock can only fire while this screen
        // stays paused.
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)
    }

}
