/*
 * A two-step password change runs in a pager the user cannot swipe. Page 0
 * (CurrentPasswordFragment) verifies the current password and page 1 (ChangePasswordFragment)
 * takes the new one. The fragments report back through PasswordChangeListener. A correct current
 * password moves to page 1, and an error clears both pages and returns to page 0. Success records
 * the check time and closes the screen. Up and Back step back one page before leaving. While the
 * screen is in front the auto-lock alarm is cancelled; on pause it is rescheduled if the app is
 * still unlocked.
 */
package com.obteren.passwordsafe.pref.changepassword

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import com.obteren.passwordsafe.ui.views.NonSwipeableViewPager
import java.util.Date
import unnamed.AlarmHelper
import unnamed.App
import unnamed.ChangePasswordFragment
import unnamed.CurrentPasswordFragment
import unnamed.PasswordChangeListener
import unnamed.PasswordReminderDialogs
import unnamed.ResourceIds
import unnamed.SessionManager

class ChangePasswordActivity : BaseActivity(), PasswordChangeListener {

    override fun onPasswordChanged() {
        // The success time is stored in epoch milliseconds.
        PasswordReminderDialogs.setLastCheckTime(this, Date().time)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // logoutReceiver is registered with createLogoutFilter before super.onCreate runs.
        registerReceiver(logoutReceiver, createLogoutFilter())
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_change_password)

        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.Extended_Header_ChangePassword)

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED; the
        // other page stays at STARTED.
        findViewById<NonSwipeableViewPager>(ResourceIds.pager).adapter =
            ChangePasswordPagerAdapter(
                supportFragmentManager,
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // On page 0 Up closes the screen. On page 1 it animates back to page 0, so Up never
            // leaves in the middle of the flow. Both branches report the item as handled.
            if (findViewById<NonSwipeableViewPager>(ResourceIds.pager).currentItem == 0) {
                finish()
            } else {
                findViewById<NonSwipeableViewPager>(ResourceIds.pager).setCurrentItem(
                    findViewById<NonSwipeableViewPager>(ResourceIds.pager).currentItem - 1,
                    true
                )
            }
        } else {
            return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onBackPressed() {
        // Back follows the same rule as Up: it leaves only from page 0.
        if (findViewById<NonSwipeableViewPager>(ResourceIds.pager).currentItem == 0) {
            super.onBackPressed()
        } else {
            findViewById<NonSwipeableViewPager>(ResourceIds.pager).setCurrentItem(
                findViewById<NonSwipeableViewPager>(ResourceIds.pager).currentItem - 1,
                true
            )
        }
    }

    override fun onCorrectPasswordEntered() {
        findViewById<NonSwipeableViewPager>(ResourceIds.pager).setCurrentItem(1, true)
    }

    /**
     * If the adapter is not a ChangePasswordPagerAdapter, the reset is skipped but the pager still
     * returns to page 0.
     */
    override fun onPasswordChangeError() {
        (findViewById<NonSwipeableViewPager>(ResourceIds.pager).adapter as? ChangePasswordPagerAdapter)?.resetPages()
        findViewById<NonSwipeableViewPager>(ResourceIds.pager).setCurrentItem(0)
    }

    class ChangePasswordPagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {

        /**
         * Both fragments are created once per adapter and kept, so getItem and resetPages work on
         * the same instances.
         */
        val firstFragment = CurrentPasswordFragment()
        val secondFragment = ChangePasswordFragment()

        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }

        override fun getCount(): Int {
            // The count is fixed at two. getItem maps position 0 to the first fragment and any
            // other position to the second.
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                firstFragment
            } else {
                secondFragment
            }
        }

        fun resetPages() {
            firstFragment.clearFields()
            secondFragment.clearPasswordFields()
        }
    }

    override fun onResume() {
        super.onResume()

        // The pending auto-lock is cancelled for as long as this screen is in the foreground.
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)
    }

    override fun onPause() {
        super.onPause()

        // The auto-lock is rescheduled only when the app reports itself unlocked.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }
}
