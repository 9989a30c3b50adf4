/*
 * Hosts the categories screen: it sets up the toolbar and a floating action button, and the button
 * opens CategoriesAddEditActivity for a new category with request code 1. When that activity comes
 * back with RESULT_OK and carries both the success and new_entry extras, a created or saved
 * message is shown in clContent. onPause schedules the auto-lock while the app is unlocked.
 * onResume cancels it and calls SessionManager.requireLogin, so these two calls bracket each time
 * the screen is in the foreground.
 */
package com.obteren.passwordsafe.categories

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.transition.Fade
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import unnamed.App
import unnamed.AlarmHelper
import unnamed.SessionManager
import unnamed.showUpgradeSnackbar

class CategoriesActivity : BaseActivity(), View.OnClickListener {

    /**
     * Only request code 1, the one used in onClick, is handled here. A cancelled add/edit screen
     * returns RESULT_CANCELED, which falls through to super, so no message is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of CategoriesAddEditActivity after a successful save
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val extras = data?.extras
            // Check the result extras of the saved category
            if (extras != null && extras.containsKey("success") && extras.containsKey("new_entry")) {
                val success = extras.getBoolean("success", false)
                val isNewCategory = extras.getBoolean("new_entry", false)
                if (success) {
                    // Notify the user that the category has been saved/created
                    showUpgradeSnackbar(this, findViewById<CoordinatorLayout>(R.id.clContent),
                            if (isNewCategory) R.string.PasswordEntry_Successfully_Created else R.string.PasswordEntry_Successfully_Saved)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The logout receiver and its filter come from BaseActivity and are registered before
        // super.onCreate runs.
        registerReceiver(logoutReceiver, createLogoutFilter())
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_categories)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.Extended_Header_Categories)
        // Setup new Overview motion settings
        window.exitTransition = Fade()
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val intent = Intent(this@CategoriesActivity, CategoriesAddEditActivity::class.java)
        // edit=false together with category_id -1 sends the add/edit screen down its new-entry
        // path.
        intent.putExtra("edit", false)
        intent.putExtra("category_id", -1)
        startActivityForResult(intent, 1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)
    }
}
