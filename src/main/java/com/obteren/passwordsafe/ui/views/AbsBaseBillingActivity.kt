/*
 * Base activity that notifies billing-aware fragments of billing changes and calls the overridable
 * setupBillingClient hook on every resume.
 */
package com.obteren.passwordsafe.ui.views

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import unnamed.BillingAwareFragment

@SuppressLint("Registered")
abstract class AbsBaseBillingActivity : AppCompatActivity() {

    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var skuList: List<String>

    /**
     * Walks the fragment tree depth-first, calling onBillingChanged on each BillingAwareFragment.
     * It descends into a fragment's child manager only when the fragment has a host, because
     * childFragmentManager throws on a fragment that is not attached.
     */
    fun notifyFragmentsRecursive(fragmentManager: FragmentManager) {
        for (fragment in fragmentManager.fragments) {
            if (fragment is BillingAwareFragment) {
                fragment.onBillingChanged()
            }
            if (fragment.host != null) {
                notifyFragmentsRecursive(fragment.childFragmentManager)
            }
        }
    }

    open fun notifyBillingFragments() {
        notifyFragmentsRecursive(supportFragmentManager)
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        setupBillingClient()
    }

    open fun setupBillingClient() { }

}
