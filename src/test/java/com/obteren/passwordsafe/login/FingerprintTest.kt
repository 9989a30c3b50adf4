/*
 * Drives the fingerprint feature through the real screens under Robolectric. Each test starts from
 * the device state set in @Before: the keystore provider registered, the biometric manager able to
 * authenticate, both permissions granted, premium off, the database file deleted, and a session
 * opened with "secret". The helpers build on one another. fingerprintSettings walks settings to
 * the fingerprint page, setUpFingerprint turns premium on and completes the setup prompt,
 * loginToPrompt logs out and opens the prompt through the login screen's retry dialog, and
 * loggedInByFingerprint finishes the prompt and waits for the main screen. Tests then check stored
 * credentials, dialogs and the session password.
 */
package com.obteren.passwordsafe.login

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidkeystore.AndroidKeyStoreStandIn
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.PreferencesOverviewActivity
import com.obteren.passwordsafe.pref.SettingsSession
import com.obteren.passwordsafe.pref.changepassword.ChangePasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.App
import unnamed.AppSettings
import unnamed.KeyStoreHelper
import unnamed.PasswordReminderDialogs
import unnamed.PremiumStatus
import java.io.File
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class FingerprintTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Started intents are matched against this class name to recognise a login that reached the
     * main screen.
     */
    private val mainActivity = "com.obteren.passwordsafe.main.MainActivity"

    @Before
    fun deviceWithSensorAndKeystore() {
        // As a phone has them: the platform's keystore provider, a ready sensor, the permission.
        Security.addProvider(AndroidKeyStoreStandIn())
        // Makes the biometric manager report a usable sensor to the code under test.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT)
        // Premium starts off so the first setup attempt can be shown to be refused. logOut runs
        // before the file is deleted and logIn after it, so each test begins with a session opened
        // under "secret" and nothing left from an earlier test; later asserts expect exactly that
        // password back.
        PremiumStatus.setPremiumEnabled(false)
        SettingsSession.logOut()
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "secret")
    }

    /**
     * Runs the main looper's queued work, so posted fragment transactions, dialogs and prompt
     * callbacks have happened before the next step reads them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The fingerprint screen, reached from settings as the app does (security → fingerprint). */
    private fun fingerprintSettings(): PreferenceFragmentCompat {
        val settings = Robolectric.buildActivity(PreferencesOverviewActivity::class.java).setup().get()
        // Clicking a preference swaps the fragment asynchronously, so this idles and flushes
        // pending transactions before reading the fragment in R.id.settings; reading earlier would
        // return the previous page.
        fun shown(): PreferenceFragmentCompat {
            idle()
            settings.supportFragmentManager.executePendingTransactions()
            return settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        }
        // Each click is made on the freshly shown fragment, so the order security, then
        // fingerprint, matters.
        shown().findPreference<Preference>("security")!!.performClick()
        shown().findPreference<Preference>("fingerprint")!!.performClick()
        return shown()
    }

    private fun setUpFingerprint(): PreferenceFragmentCompat {
        // Premium must be on before the click; otherwise setup only shows the pro-only toast, as
        // the first test checks.
        PremiumStatus.setPremiumEnabled(true)
        val screen = fingerprintSettings()
        screen.findPreference<Preference>("biometric_setup")!!.performClick()
        idle()
        // Completing the open prompt session successfully is what lets setup store the
        // credentials; the idle afterwards delivers that callback.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        return screen
    }

    /** A later start of the login screen, its retry dialog's OK taken: the prompt is up. */
    private fun loginToPrompt(): LoginActivity {
        // Logging out first makes the login screen show its form instead of going straight on
        // while unlocked.
        SettingsSession.logOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.biometricContainer).visibility)
        // The retry dialog is expected to be the latest dialog at start; its positive button
        // brings up the prompt.
        val retry = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(retry.isShowing)
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return login
    }

    private fun loggedInByFingerprint(login: LoginActivity): Intent? {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        var started: Intent? = null
        // nextStartedActivity consumes each intent, so "?: started" keeps the last non-null one
        // across polls. Polling stops once the main activity is seen, and the result is null if
        // nothing was started.
        SettingsSession.waitFor {
            started = shadowOf(login).nextStartedActivity ?: started
            started?.component?.className == mainActivity
        }
        return started
    }

    @Test
    fun setupNeedsPremiumStoresThePasswordAndDisableClearsIt() {
        // Premium is still off here, so the click should only toast and store nothing.
        fingerprintSettings().findPreference<Preference>("biometric_setup")!!.performClick()
        idle()
        assertEquals(app.getString(R.string.Feature_Only_Available_In_Pro), ShadowToast.getTextOfLatestToast())
        assertFalse(KeyStoreHelper.hasStoredCredentials(app))

        val screen = setUpFingerprint()
        assertTrue(KeyStoreHelper.hasStoredCredentials(app))
        assertFalse(screen.findPreference<Preference>("biometric_setup")!!.isVisible)
        // The reminder switch shown with it is the one the master-password reminder reads.
        screen.findPreference<Preference>("fingerprint_reminder")!!.performClick()
        // With the last check set to instant 1, long in the past, a reminder would be due; the
        // expected null rests on the switch clicked just above.
        PasswordReminderDialogs.setLastCheckTime(app, 1L)
        assertNull(PasswordReminderDialogs.showReminder(screen.requireActivity()))

        // Disabling clears the stored credentials and brings the setup entry back.
        screen.findPreference<Preference>("biometric_disable")!!.performClick()
        assertFalse(KeyStoreHelper.hasStoredCredentials(app))
        assertTrue(screen.findPreference<Preference>("biometric_setup")!!.isVisible)
    }

    @Test
    fun loginScreenOffersFingerprintAndASuccessfulPromptLogsIn() {
        setUpFingerprint()
        val login = loginToPrompt()
        assertEquals(mainActivity, loggedInByFingerprint(login)?.component?.className)
        assertTrue(App.getInstance().isUnlocked())
        // The password restored by the fingerprint login is the one the session held at setup.
        assertEquals("secret", App.getInstance().getPassword())
    }

    @Test
    fun lockoutShowsItsMessageAndCancelShowsTheRetryDialogAgain() {
        setUpFingerprint()
        val login = loginToPrompt()
        // A lockout error is expected to be toasted with its own text and to leave the session
        // locked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        idle()
        assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast())
        assertFalse(App.getInstance().isUnlocked())

        // The dialog is kept so the one shown after cancelling can be told apart from it. Tapping
        // the container opens a new prompt, and the negative button must then bring up a fresh
        // retry dialog.
        val first = ShadowDialog.getLatestDialog()
        login.findViewById<View>(R.id.biometricContainer).performClick()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel")
        idle()
        val again = ShadowDialog.getLatestDialog()
        assertNotSame(first, again)
        assertTrue(again.isShowing)
        assertFalse(App.getInstance().isUnlocked())
    }

    @Test
    fun afterAPasswordChangeFingerprintLoginUsesTheNewPassword() {
        setUpFingerprint()
        // The change screen has an old-password page and a new-password page. Each fab is found
        // from its field's grandparent so the button of the page holding that field is pressed.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        idle()
        val old = change.findViewById<EditText>(R.id.editOldPassword)
        old.setText("secret")
        (old.parent.parent as View).findViewById<FloatingActionButton>(R.id.fab).performClick()
        val new1 = change.findViewById<EditText>(R.id.editNewPassword1)
        new1.setText("better")
        change.findViewById<EditText>(R.id.editNewPassword2).setText("better")
        (new1.parent.parent as View).findViewById<FloatingActionButton>(R.id.fab).performClick()
        // The activity finishing marks the change as done before the login is tried.
        SettingsSession.waitFor { change.isFinishing }

        val login = loginToPrompt()
        assertEquals(mainActivity, loggedInByFingerprint(login)?.component?.className)
        // A fingerprint login after the change yields "better", so the change also re-stored the
        // credentials.
        assertEquals("better", App.getInstance().getPassword())
    }
}
