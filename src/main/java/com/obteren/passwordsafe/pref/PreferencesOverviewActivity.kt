/*
 * Opens the settings screen, titles it and shows the top-level overview preference fragment only
 * when the fragment back stack is empty.
 */
package com.obteren.passwordsafe.pref

import android.os.Bundle
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BasePreferenceActivity
import unnamed.OverviewPreferenceFragment

class PreferencesOverviewActivity : BasePreferenceActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Runs first so the base activity is set up before the title and fragments are used.
        super.onCreate(savedInstanceState)
        
        setTitle(R.string.ActionBar_Settings)
        val fragmentManager = supportFragmentManager
        fragmentManager.let {
            // Change to top-level fragment
            if (it.backStackEntryCount == 0) {
                showFragment(OverviewPreferenceFragment())
            }
        }
    }
}
