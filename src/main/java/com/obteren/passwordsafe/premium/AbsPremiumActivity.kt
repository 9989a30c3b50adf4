/*
 * Builds the shared purchase screen: the layout, a toolbar with an up button, and a terms line
 * with a tappable link, and routes buy-button taps to this activity's click handler. The
 * overridden billing setup callbacks choose the next step: a finished setup calls loadProductInfo,
 * which subclasses supply, and a failed setup shows an error and dims the buy button. The
 * lifecycle hooks arm the auto-lock when leaving an unlocked app, and on return they cancel it and
 * require a login.
 */
package com.obteren.passwordsafe.premium

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import unnamed.AlarmHelper
import androidx.appcompat.app.AlertDialog
import unnamed.App
import unnamed.SessionManager
import unnamed.ResourceIds

abstract class AbsPremiumActivity : BaseActivity(), View.OnClickListener {

    abstract fun loadProductInfo()

    fun showMessage(message: String) {
        // Returns without building a dialog once the activity is finishing or destroyed.
        if (this.isFinishing || this.isDestroyed) return
        AlertDialog.Builder(this).run {
            setMessage(message)
            setPositiveButton(resources.getString(R.string.OK), null)
            create().show()
        }
    }

    fun showBillingError(responseCode: Int?) {
        showMessage(resources.getString(R.string.Purchase_ErrorSetupIAB) + "\nResponsecode: $responseCode")
        // Disabling the container and setting alpha to 0.65 marks the buy button as unavailable.
        findViewById<LinearLayout>(ResourceIds.btnBuyContainer)?.isEnabled = false
        findViewById<LinearLayout>(ResourceIds.btnBuyContainer)?.alpha = 0.65f
    }

    override fun onBillingClientSetupFailed(responseCode: Int?) {
        super.onBillingClientSetupFailed(responseCode)
        showBillingError(responseCode)
    }

    override fun onBillingClientSetupFinished() {
        super.onBillingClientSetupFinished()
        loadProductInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The logout receiver is registered before super.onCreate, so it is already in place when
        // the base setup runs.
        registerReceiver(logoutReceiver, createLogoutFilter())

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle(getString(R.string.Extended_Header_BuyPro))
        findViewById<LinearLayout>(ResourceIds.btnBuyContainer).setOnClickListener(this)
        // The link span starts at the first case-sensitive match of the terms text and runs to the
        // end, so the privacy text before it stays plain.
        val terms = SpannableString(getString(R.string.Purchase_Privacy) + " " + getString(R.string.Purchase_ShowTerms))
        terms.setSpan(
            URLSpan("https://vendor.example/android/privacy.html"),
            terms.indexOf(getString(R.string.Purchase_ShowTerms), 0, false),
            terms.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(ResourceIds.terms)?.text = terms
        // LinkMovementMethod lets the URLSpan respond to taps.
        findViewById<TextView>(ResourceIds.terms)?.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onClick(view: View?) {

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
        // Only an unlocked app gets an auto-lock scheduled on pause.
        if (App.getInstance().isUnlocked()) AlarmHelper.scheduleAutoLock(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)
    }
}
