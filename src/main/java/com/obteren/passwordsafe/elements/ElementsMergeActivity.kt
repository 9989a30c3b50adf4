package com.obteren.passwordsafe.elements

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.obteren.passwordsafe.adapter.data.ElementsItemData
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import unnamed.AlarmHelper
import unnamed.App
import unnamed.ElementsMergeConfirmFragment
import unnamed.ElementsMergeFragment
import unnamed.ResourceIds
import unnamed.SessionManager

class ElementsMergeActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerReceiver(logoutReceiver, createLogoutFilter())
        super.onCreate(savedInstanceState)

        window.setBackgroundDrawable(null)

        setContentView(R.layout.activity_elements_merge)
        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.t(true)
        supportActionBar?.setTitle(R.string.Extended_Header_Merge_Elements)

        // After recreation the fragment manager restores the existing fragment. Adding again would
        // stack a second copy.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = ElementsMergeFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.fragmentContainer, fragment, ElementsMergeFragment::class.java.simpleName)
            transaction.commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes this screen outright; returning true marks the item as handled.
            android.R.id.home -> {
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()

        // Auto-lock is armed only for a logged-in session while the screen is in the background.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()

        // Cancelled on return so the timer counts only time spent away. A login check follows.
        AlarmHelper.cancelAutoLock(applicationContext)

        SessionManager.requireLogin(applicationContext)
    }

    fun onElementsSelected(elementsToMerge: java.util.ArrayList<ElementsItemData>) {
        val fragment = ElementsMergeConfirmFragment()
        fragment.setSelectedElements(elementsToMerge)

        val transaction = supportFragmentManager.beginTransaction()
        // Added over the selection fragment, not replacing it. The back stack entry lets Back
        // return to the selection.
        transaction.add(R.id.fragmentContainer, fragment, ElementsMergeConfirmFragment::class.java.simpleName)
        transaction.addToBackStack("")
        transaction.commit()
    }
}
