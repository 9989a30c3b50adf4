/*
 * Exercises LoginActivity through its own views. It covers the first run that asks for the
 * password twice and creates the database, later starts that accept only the right password,
 * self-destruction after wrong tries, the logout broadcast, the about dialog, the show-password
 * toggle and the input-type menu. @Before resets App and clears the session with premium off, so
 * each test starts locked. enter fills the fields, presses confirm and waits until an activity is
 * started or the password field shows an error, which is how each case tells success from
 * rejection. createDatabase builds on it for the tests that need an existing database.
 */
package com.obteren.passwordsafe.login

import com.obteren.passwordsafe.main.MainSession
import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.premium.PremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.App
import unnamed.AppSettings
import unnamed.PremiumStatus
import unnamed.SessionManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val mainActivity = "com.obteren.passwordsafe.main.MainActivity"

    @Before
    fun endEarlierSession() {
        // Granted, so the screen does not ask for the biometric permission; no credentials are stored.
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT)
        // Without this, unlocked state from an earlier test could make the login screen go
        // straight on.
        App.reset()
        SessionManager.clearSession(app, false)
        PremiumStatus.setPremiumEnabled(false)
    }

    /**
     * setup() runs create, start and resume, so the views exist and are attached before they are
     * touched.
     */
    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun waitFor(done: () -> Boolean) = MainSession.waitFor(done)

    private fun enter(activity: LoginActivity, password: String, repeat: String? = null): Intent? {
        // Clearing the old error first matters: a leftover error from the previous call would end
        // the wait below at once.
        activity.findViewById<EditText>(R.id.editPassword).apply { error = null; setText(password) }
        // A repeat value is given only on a first run, where the second field is visible.
        repeat?.let { activity.findViewById<EditText>(R.id.editPassword2).setText(it) }
        activity.findViewById<MaterialButton>(R.id.btnConfirm).performClick()
        var started: Intent? = null
        waitFor {
            // A null result means the entry was rejected and an error was set instead.
            started = shadowOf(activity).nextStartedActivity
            started != null || activity.findViewById<EditText>(R.id.editPassword).error != null
        }
        // A successful login closes the login screen at the end of its background thread.
        if (started?.component?.className == mainActivity) waitFor { activity.isFinishing }
        return started
    }

    private fun createDatabase(password: String) {
        // A first-run start given the same password twice must reach the main screen.
        val started = enter(start(), password, password)
        assertEquals(mainActivity, started?.component?.className)
    }

    @Test
    fun firstRunAsksTwiceAndCreatesTheDatabase() {
        val activity = start()
        val repeat = activity.findViewById<EditText>(R.id.editPassword2)
        assertEquals(View.VISIBLE, repeat.visibility)

        // Empty input is rejected with Error_Required on the first field.
        assertNull(enter(activity, "", ""))
        assertEquals(app.getString(R.string.Error_Required), activity.findViewById<EditText>(R.id.editPassword).error)

        // The two entries differ only in case, so the comparison is case sensitive; the mismatch
        // error sits on the repeat field and no database file is written.
        assertNull(enter(activity, "secret", "secreT"))
        assertEquals(app.getString(R.string.Error_Password_Not_Equal), repeat.error)
        assertFalse(File(AppSettings.getDatabaseFile(app)).exists())

        val started = enter(activity, "secret", "secret")
        assertEquals(mainActivity, started?.component?.className)
        assertTrue(File(AppSettings.getDatabaseFile(app)).exists())
    }

    @Test
    fun laterStartLogsInWithTheRightPasswordOnly() {
        createDatabase("secret")
        // Logging out and resetting App locks the session. Self-destruction is switched on with no
        // interval set.
        SessionManager.logout(app)
        App.reset()
        AppSettings.getPreferences(app).edit().putBoolean("selfdestruction", true).commit()

        val activity = start()
        // A database now exists, so the repeat field is hidden.
        assertEquals(View.GONE, activity.findViewById<EditText>(R.id.editPassword2).visibility)
        assertNull(enter(activity, "wrong"))
        assertEquals(app.getString(R.string.Error_Wrong_Password), activity.findViewById<EditText>(R.id.editPassword).error)
        // After one wrong password, the expected security level is 9, and the label of tries left
        // shows that number.
        assertEquals(9, AppSettings.getSecurityLevel(app))
        assertTrue(activity.findViewById<TextView>(R.id.tvShowLeftLoginTries).text.contains("9"))
        assertFalse(App.getInstance().isUnlocked())

        val started = enter(activity, "secret")
        assertEquals(mainActivity, started?.component?.className)
        assertTrue(App.getInstance().isUnlocked())
        assertEquals("secret", App.getInstance().getPassword())
        // Unlocking also loads the entry list.
        assertNotNull(App.getInstance().getEntryList())
    }

    @Test
    fun logoutBroadcastClosesAnOpenScreen() {
        createDatabase("secret")
        // Any open screen should react to logout, and the premium screen is used as one.
        val screen = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        assertFalse(screen.isFinishing)

        SessionManager.logout(app)
        // Idling delivers the logout broadcast to the open screen.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.obteren.passwordsafe.ACTION_LOGOUT" })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun ownControlsShowAboutRevealThePasswordAndGoStraightOnWhileUnlocked() {
        val first = start()
        // Tapping the version text opens the about dialog, found by its fragment tag.
        first.findViewById<TextView>(R.id.loginVersionInfo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(first.supportFragmentManager.findFragmentByTag("AboutDialog"))
        assertEquals(mainActivity, enter(first, "secret", "secret")?.component?.className)

        // still unlocked: the login screen goes straight on
        val again = start()
        // While still unlocked, a new login screen starts the main screen with no input.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mainActivity, shadowOf(again).nextStartedActivity?.component?.className)

        // Locking again makes the next start show the form with the toggle.
        SessionManager.clearSession(app, false)
        App.reset()
        val locked = start()
        val toggle = locked.findViewById<android.widget.ToggleButton>(R.id.btnShowPassword)
        assertEquals(View.VISIBLE, toggle.visibility)
        toggle.isChecked = true
        // inputType also carries class bits, so only the visible-password variation bit is tested.
        assertTrue(locked.findViewById<EditText>(R.id.editPassword).inputType and
            android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD != 0)
    }

    @Test
    fun selfDestructionDeletesTheDatabaseAfterTheSetNumberOfWrongPasswords() {
        PremiumStatus.setPremiumEnabled(true)
        createDatabase("secret")
        SessionManager.logout(app)
        App.reset()
        // The interval is stored as a string preference, here 3 wrong tries.
        AppSettings.getPreferences(app).edit().putBoolean("selfdestruction", true)
            .putString("selfdestructioninterval", "3").commit()

        val activity = start()
        // The first two wrong passwords keep the database file.
        assertNull(enter(activity, "wrong"))
        assertNull(enter(activity, "wrong"))
        assertTrue(File(AppSettings.getDatabaseFile(app)).exists())
        // The third reaches the limit. The file is deleted and the login screen is restarted;
        // enter does not wait for finishing, since the started class is not the main screen.
        val restart = enter(activity, "wrong")
        assertEquals(LoginActivity::class.java.name, restart?.component?.className)
        assertFalse(File(AppSettings.getDatabaseFile(app)).exists())

        // the login screen starts over as on a first run
        val again = Robolectric.buildActivity(LoginActivity::class.java, restart).setup().get()
        assertEquals(View.VISIBLE, again.findViewById<EditText>(R.id.editPassword2).visibility)
    }

    @Test
    fun inputTypeMenuSwitchesBetweenNumericAndTextAndSavesTheChoice() {
        val activity = start()
        val password = activity.findViewById<EditText>(R.id.editPassword)
        // Opens the popup from the input button and clicks the item at this position, with a row
        // view taken from the list's own adapter.
        fun choose(position: Int) {
            activity.findViewById<View>(R.id.btnChangeInput).performClick()
            val list = shadowOf(app).latestPopupWindow.contentView as ListView
            list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Position 1 selects numeric input and position 0 text input. Both keep the password
        // variation, and the choice is saved in AppSettings.
        choose(1)
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        assertTrue(AppSettings.getInputNumeric(app))
        choose(0)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        assertFalse(AppSettings.getInputNumeric(app))
    }
}
