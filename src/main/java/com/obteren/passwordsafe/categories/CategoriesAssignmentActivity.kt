/*
 * Lets the user choose which password entries belong to one category, given as the int extra
 * "category_id" of the launching intent. onCreate checks that id against the app-wide category
 * list, shows the category name as subtitle and has the embedded CategoriesAssignmentFragment
 * build its checklist. If the id is not valid, the screen closes at once. Saving passes the
 * fragment's adapter to DatabaseTasks.assignCategory with this activity as listener. onPause and
 * onResume schedule and cancel the auto-lock.
 */
package com.obteren.passwordsafe.categories

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import kotlinx.android.synthetic.main.activity_categories_assign.*
import unnamed.AlarmHelper
import unnamed.App
import unnamed.DatabaseHelper
import unnamed.DatabaseTasks
import unnamed.SessionManager

class CategoriesAssignmentActivity : BaseActivity(), View.OnClickListener, DatabaseTasks.CategoryAssignedListener {

    /**
     * Holds the dialog returned by DatabaseTasks.assignCategory, so it can be dismissed on a
     * repeated save or when the activity is destroyed.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * A value of -1 marks a missing category: onCreate then finishes, and the fragment ignores any
     * id at or below -1.
     */
    private var categoryId = 0

    /**
     * This is the listener passed to assignCategory in onOptionsItemSelected. It only closes the
     * screen.
     */
    override fun onCategoryAssigned() {
        finish()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnChangeSelection -> {
                val popup = PopupMenu(this, btnChangeSelection)
                val inflater = popup.menuInflater
                inflater.inflate(R.menu.context_menu_change_selection, popup.menu)
                popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                    when (menuItem.itemId) {
                        // Both options rebuild every row from stored data, so manual toggles are
                        // discarded. Select all passes selectAll=true and checks each row;
                        // deselect all passes deselectAll=true and unchecks each row, even for
                        // entries already in the category.
                        R.id.context_menu_select_all ->
                            if (supportFragmentManager.findFragmentById(R.id.CategoriesAssignmentFragment) != null) {
                                (supportFragmentManager.findFragmentById(R.id.CategoriesAssignmentFragment) as CategoriesAssignmentFragment).populateItems(applicationContext, categoryId, true, false)
                            }
                        R.id.context_menu_deselect_all ->
                            if (supportFragmentManager.findFragmentById(R.id.CategoriesAssignmentFragment) != null) {
                                (supportFragmentManager.findFragmentById(R.id.CategoriesAssignmentFragment) as CategoriesAssignmentFragment).populateItems(applicationContext, categoryId, false, true)
                            }
                    }

                    true
                }
                popup.show()
            }
        }
    }

    /**
     * The logout receiver is registered before super.onCreate, so it is registered even when this
     * method ends by finishing the activity.
     */
    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {

        //Register broadcast receiver
        registerReceiver(logoutReceiver, logoutFilter)

        super.onCreate(savedInstanceState)

        window.setBackgroundDrawable(null)

        setContentView(R.layout.activity_categories_assign)

        //Set up toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""

        btnChangeSelection.setOnClickListener(this)

        /* Get intent */
        val b = intent.extras

        /* Read from bundle */
        if (b != null && b.containsKey("category_id")) {
            // An int is read with a default of -1, so a key holding some other type also ends up
            // as -1.
            categoryId = b.getInt("category_id", -1)
        } else {
            categoryId = -1
        }

        /* Get current category for the passed category_id */
        if (categoryId != -1 && App.getInstance().categoryList != null) {
            // If findById finds no category, the subtitle becomes null and shows empty, but the
            // list is still populated.
            tvExtendedHeader_Subtitle.text = App.getInstance().categoryList?.findById(categoryId)?.name
            if (supportFragmentManager.findFragmentById(R.id.CategoriesAssignmentFragment) != null) {
                val fragment = supportFragmentManager.findFragmentById(R.id.CategoriesAssignmentFragment) as CategoriesAssignmentFragment
                fragment.populateItems(this, categoryId, false, false)
            }
        } else {
            finish() //Category does not exist!
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.options_menu_save, menu)
        return true
    }

    /**
     * Dismissing here keeps a still-open assignment dialog from outliving the activity's window.
     */
    override fun onDestroy() {

        //Dismiss progress dialog
        if (progressDialog != null) progressDialog!!.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.menu_done -> {
                // The safe cast yields null when the fragment is missing, and a null adapter is
                // then passed on.
                val fragment = supportFragmentManager.findFragmentById(R.id.CategoriesAssignmentFragment) as? CategoriesAssignmentFragment

                //Dismiss progress dialog
                if (progressDialog != null) progressDialog!!.dismiss()

                // Any earlier dialog was dismissed first, so a repeated tap leaves no unreferenced
                // dialog showing; the new one replaces it in progressDialog.
                progressDialog = DatabaseTasks.assignCategory(categoryId, this, fragment?.adapter, DatabaseHelper.getInstance(this), this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // The auto-lock is scheduled only while the app is unlocked.
        if (App.getInstance().isUnlocked()) AlarmHelper.scheduleAutoLock(applicationContext)
    }

    override fun onResume() {
        super.onResume()

        // This cancels the lock that onPause scheduled before requireLogin checks the session.
        AlarmHelper.cancelAutoLock(applicationContext)

        SessionManager.requireLogin(applicationContext)
    }

}
