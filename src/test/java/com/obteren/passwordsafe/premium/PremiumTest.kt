/*
 * Checks premium gating against the in-process store classes Iap and HMSAgent.Pay, whose owned
 * purchases and signatures the tests fill in. Premium is switched off, the stored licence cleared
 * and the store lists emptied both before and after each test. The device id is fixed because the
 * stored licence is bound to it. Tests log in through LoginActivity and then open PremiumActivity
 * or read the login title, which shows the premium state. They then check PremiumStatus and the
 * stored hash.
 */
package com.obteren.passwordsafe.premium

import com.obteren.passwordsafe.main.MainSession
import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.hms.iap.Iap
import com.huawei.hms.support.api.entity.pay.PurchaseInfo
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.App
import unnamed.AppSettings
import unnamed.PremiumStatus
import unnamed.SessionManager

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun unpaid() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT)
        // The app session and any stored session are cleared so each test's login creates a new
        // safe.
        App.reset()
        SessionManager.clearSession(app, false)
        // Every device has an id; the stored licence is bound to it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a7e01b3d468")
        // Runs the same cleanup as @After, so a test starts clean even if an earlier one stopped
        // before its own cleanup.
        reset()
    }

    @After
    fun reset() {
        PremiumStatus.setPremiumEnabled(false)
        // Saving a null licence empties it; the last test shows that this ends premium at the next
        // refresh.
        PremiumStatus.saveLicense(null, app)
        Iap.ownedPurchaseDataList.clear()
        Iap.ownedPurchaseSignatures.clear()
        HMSAgent.Pay.purchases.clear()
        HMSAgent.Pay.signature = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) = MainSession.waitFor(done)

    /** Creates the safe on the login screen, as a first start does, which leaves the session unlocked. */
    private fun logIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editPassword).setText("secret")
        login.findViewById<EditText>(R.id.editPassword2).setText("secret")
        login.findViewById<MaterialButton>(R.id.btnConfirm).performClick()
        waitFor { login.isFinishing }
        assertTrue(App.getInstance().isUnlocked())
    }

    /**
     * Logs in first so the purchase screen opens on an unlocked session; the idle lets the product
     * details load.
     */
    private fun openPurchaseScreen(): PremiumActivity {
        logIn()
        val screen = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        idle()
        return screen
    }

    /**
     * Building a login screen runs its resume, where premium is refreshed as the tests below
     * observe; the title shows the app name, followed by the Pro tag when premium is on.
     */
    private fun loginTitle(): String {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        return login.findViewById<TextView>(R.id.loginTitle).text.toString()
    }

    @Test
    fun purchaseScreenShowsTheProductWithItsPrice() {
        val screen = openPurchaseScreen()

        val subtitle = screen.findViewById<TextView>(R.id.btnBuySubtitle)
        assertEquals(View.VISIBLE, subtitle.visibility)
        // The subtitle puts the product price together with the one-time purchase text in
        // parentheses.
        assertEquals("(1,99 € - " + app.getString(R.string.Premium_OneTimePurchase) + ")", subtitle.text.toString())
        assertTrue(screen.findViewById<LinearLayout>(R.id.btnBuyContainer).isEnabled)
    }

    @Test
    fun buyingWithTheUnpaidStandInFailsAndPremiumStaysOff() {
        val screen = openPurchaseScreen()

        // Drains intents started earlier so that the assertNull below sees only what the buy click
        // started.
        while (shadowOf(screen).nextStartedActivityForResult != null) { }
        screen.findViewById<LinearLayout>(R.id.btnBuyContainer).performClick()
        idle()

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // The failed purchase shows a dialog whose message begins with the purchase error text.
        assertTrue(message.text.startsWith(app.getString(R.string.Purchase_ErrorPurchase)))
        assertNull(shadowOf(screen).nextStartedActivityForResult)
        assertFalse(PremiumStatus.isPremium())
        // An empty hash means no licence was stored.
        assertEquals("", AppSettings.getHash(app))
    }

    @Test
    fun everyResumeQueriesOwnedPurchasesAndTheUnpaidUserStaysWithoutPremium() {
        // A licence stored earlier, which the store no longer confirms.
        PremiumStatus.saveLicense("order-1", app)

        // The store reports no owned purchase, so the resume drops the saved licence and leaves
        // the hash empty.
        assertEquals(app.getString(R.string.app_name), loginTitle())

        assertFalse(PremiumStatus.isPremium())
        assertEquals("", AppSettings.getHash(app))
        PremiumStatus.refreshPremium(app)
        assertFalse(PremiumStatus.isPremium())
    }

    @Test
    fun purchasesWhoseSignatureTheKeysDoNotVerifyAreRefused() {
        // Owned-purchase answer for the product, signed by no key the app holds.
        Iap.ownedPurchaseDataList.add("{\"productId\":\"psfpremium\",\"purchaseState\":0,\"orderId\":\"order-1\"}")
        // The signature comes with the owned purchase; no key held by the app verifies it, so
        // premium stays off.
        Iap.ownedPurchaseSignatures.add("c2lnbmF0dXJl")
        assertEquals(app.getString(R.string.app_name), loginTitle())
        assertFalse(PremiumStatus.isPremium())

        // The legacy query's answer for the product, with a signature that does not verify.
        Iap.ownedPurchaseDataList.clear()
        Iap.ownedPurchaseSignatures.clear()
        // The same product returned by the second query, with the same unverifiable signature, is
        // refused as well.
        HMSAgent.Pay.purchases.add(PurchaseInfo("request-1", "app", "merchant", "psfpremium", 1L))
        HMSAgent.Pay.signature = "c2lnbmF0dXJl"
        assertEquals(app.getString(R.string.app_name), loginTitle())
        assertFalse(PremiumStatus.isPremium())
        assertEquals("", AppSettings.getHash(app))
    }

    @Test
    fun premiumShowsTheProTagAndDisablesTheBuyButton() {
        PremiumStatus.setPremiumEnabled(true)

        // With premium on, the login title gets a space and the Pro tag after the app name.
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.Pro_Tag), loginTitle())

        val screen = openPurchaseScreen()
        // With premium the buy button is disabled and its price line is hidden.
        assertFalse(screen.findViewById<LinearLayout>(R.id.btnBuyContainer).isEnabled)
        assertEquals(View.GONE, screen.findViewById<TextView>(R.id.btnBuySubtitle).visibility)
    }

    @Test
    fun savedLicenceIsReadBackAtTheNextStartAndAnEmptiedOneEndsPremium() {
        // Saving a licence and refreshing reads it back from storage, which switches premium on
        // again.
        PremiumStatus.saveLicense("order-1", app)
        PremiumStatus.setPremiumEnabled(false)
        PremiumStatus.refreshPremium(app)
        assertTrue(PremiumStatus.isPremium())

        // A hash that the payload was not made from does not pass.
        AppSettings.setHash(app, AppSettings.getHash(app).reversed())
        PremiumStatus.refreshPremium(app)
        assertFalse(PremiumStatus.isPremium())

        // Saving the same licence again stores a matching hash, and premium returns.
        PremiumStatus.saveLicense("order-1", app)
        PremiumStatus.refreshPremium(app)
        assertTrue(PremiumStatus.isPremium())
        PremiumStatus.saveLicense(null, app)
        PremiumStatus.refreshPremium(app)
        assertFalse(PremiumStatus.isPremium())
    }
}
