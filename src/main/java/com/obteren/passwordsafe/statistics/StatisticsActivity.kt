package com.obteren.passwordsafe.statistics

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import kotlinx.android.synthetic.main.activity_statistics.*
import unnamed.AlarmHelper
import unnamed.App
import unnamed.PasswordStatisticsFragment
import unnamed.SessionManager
import unnamed.StatisticsCategoriesFragment
import unnamed.StatisticsElementsFragment

class StatisticsActivity : BaseActivity() {

    private var passwordsFragment: Fragment? = null
    private var categoriesFragment: Fragment? = null
    private var elementsFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate; BaseActivity.onDestroy unregisters it and tolerates
        // the case where registration never happened.
        registerReceiver(getLogoutReceiver(), createLogoutFilter())
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_statistics)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.Extended_Header_Statistics)
        // Each fragment is created once and handed out by getItem, which substitutes a blank
        // Fragment if a field is still null.
        passwordsFragment = PasswordStatisticsFragment()
        categoriesFragment = StatisticsCategoriesFragment()
        elementsFragment = StatisticsElementsFragment()
        // With this behavior only the visible page reaches RESUMED; the other pages stop at
        // STARTED.
        val pagerAdapter = StatisticsPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        pager.adapter = pagerAdapter
        // With three pages, a limit of 2 keeps every page alive, so switching tabs never destroys
        // a fragment.
        pager.offscreenPageLimit = 2
        pager.addOnPageChangeListener(StatisticsPageListener(pagerAdapter))
        tabs.setupWithViewPager(pager)
        // Selecting a tab refreshes that page's statistics; calling super keeps the pager in step
        // with the tab.
        tabs.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(pager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                when (tab.position) {
                    PASSWORDS ->
                        (pagerAdapter.getItem(tab.position) as? PasswordStatisticsFragment)?.updateStatistics()
                    CATEGORIES ->
                        (pagerAdapter.getItem(tab.position) as? StatisticsCategoriesFragment)?.updateStatistics()
                    ELEMENTS ->
                        (pagerAdapter.getItem(tab.position) as? StatisticsElementsFragment)?.updateStatistics()
                }
            }
        })
    }

    inner class StatisticsPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {

        override fun getPageTitle(position: Int): CharSequence? {
            when(position) {
                // Each title is padded with one space on both sides.
                PASSWORDS -> return " " + resources.getString(R.string.Statistics_PasswordsTab) + " "
                CATEGORIES -> return " " + resources.getString(R.string.Statistics_CategoriesTab) + " "
                ELEMENTS -> return " " + resources.getString(R.string.Statistics_ElementsTab) + " "
                else ->
                    return null
            }
        }

        override fun getItem(position: Int): Fragment {
            return when(position) {
                PASSWORDS -> passwordsFragment ?: Fragment()
                CATEGORIES -> categoriesFragment ?: Fragment()
                ELEMENTS -> elementsFragment ?: Fragment()
                else -> passwordsFragment ?: Fragment()
            }
        }

        override fun getCount(): Int {
            // Must equal the number of position constants, which run from 0 to 2.
            return 3
        }
    }

    override fun onDestroy() {
        // The listeners hold the adapter and this activity, so they are removed before the
        // activity goes away.
        pager?.clearOnPageChangeListeners()
        tabs?.clearOnTabSelectedListeners()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // The auto-lock alarm is scheduled only while the session is unlocked; onResume always
        // cancels it.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        AlarmHelper.cancelAutoLock(applicationContext)
        // Any pending auto-lock is cancelled first, then the session is checked with requireLogin.
        SessionManager.requireLogin(applicationContext)
    }

    companion object {
        /**
         * Pager positions; they must stay contiguous from 0 to match getCount().
         */
        const val PASSWORDS = 0
        const val CATEGORIES = 1
        const val ELEMENTS = 2
    }
}
