package com.obteren.passwordsafe.passwordgenerator

import android.os.Bundle
import com.obteren.passwordsafe.ui.views.BaseActivity
import unnamed.PasswordGeneratorFragment

class PasswordGeneratorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = this.supportFragmentManager
        // The activity sets no layout of its own; it only hosts the generator dialog, created with
        // null arguments. After recreation the fragment manager restores the dialog.
        if (savedInstanceState == null) {
            val passwordGeneratorFragment = PasswordGeneratorFragment.newInstance(null)
            passwordGeneratorFragment.show(fm, PasswordGeneratorFragment::class.java.simpleName)
        }
    }
}
