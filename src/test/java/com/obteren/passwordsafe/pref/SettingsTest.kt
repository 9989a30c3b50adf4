/*
 * Exercises the settings screens under Robolectric after a fresh login with one fixed password.
 * Each test builds PreferencesOverviewActivity, moves through it by clicking preferences by key,
 * and checks the fragment in R.id.settings after idling the looper and flushing fragment
 * transactions. Appearance choices are checked in AppSettings, and the security options are
 * checked for premium gating. The two-page change-password flow must rekey the database so that
 * only the new password opens it. The about dialog, opened from the main screen's menu, must start
 * the expected intents.
 */
package com.obteren.passwordsafe.pref

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import org.robolectric.RuntimeEnvironment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainActivity
import com.obteren.passwordsafe.main.MainSession
import com.obteren.passwordsafe.pref.changepassword.ChangePasswordActivity
import com.obteren.passwordsafe.ui.views.NonSwipeableViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.App
import unnamed.AppSettings
import java.io.File
import unnamed.AboutDialog
import unnamed.AppearanceFontsFragment
import unnamed.AppearanceFragment
import unnamed.AppearanceThemesFragment
import unnamed.FontType
import unnamed.MasqueradeFragment
import unnamed.PremiumStatus
import unnamed.ProStatusBus
import unnamed.SecurityPreferencesFragment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        // Every test starts without premium and switches it on only where the test needs it.
        PremiumStatus.setPremiumEnabled(false)
        // as the app's logout does: screens of earlier tests stop listening for theme changes
        ProStatusBus.clearInstance()
        SettingsSession.logOut()
        // Removing the database file makes logIn create a new, empty safe for each test.
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "secret")
        // Fails early if logIn did not leave the session unlocked, so later failures are not
        // misread.
        assertTrue(App.getInstance().isUnlocked())
    }

    private fun waitFor(done: () -> Boolean) = MainSession.waitFor(done)

    /**
     * setup() takes the activity to resumed, so the overview preferences are present before the
     * first click.
     */
    private fun openSettings(): PreferencesOverviewActivity =
        Robolectric.buildActivity(PreferencesOverviewActivity::class.java).setup().get()

    /**
     * Written as extensions so one test can drive two separate settings activities; the result
     * stays nullable because the container may hold a non-preference fragment.
     */
    private fun PreferencesOverviewActivity.shown(): Fragment? {
        shadowOf(Looper.getMainLooper()).idle()
        supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.findFragmentById(R.id.settings)
    }

    private fun PreferencesOverviewActivity.click(key: String) {
        (shown() as PreferenceFragmentCompat).findPreference<Preference>(key)!!.performClick()
    }

    private fun PreferencesOverviewActivity.rows(category: String): PreferenceCategory =
        (shown() as PreferenceFragmentCompat).findPreference<PreferenceCategory>(category)!!

    @Test
    fun overviewLeadsToAppearanceAndSecurity() {
        val settings = openSettings()
        settings.click("appearance")
        assertTrue(settings.shown() is AppearanceFragment)
        settings.onBackPressed()
        settings.click("security")
        assertTrue(settings.shown() is SecurityPreferencesFragment)
        settings.onBackPressed()
        settings.click("importexport")
        // The import/export key starts a separate activity instead of swapping fragments, so the
        // check reads the class name of the next started intent.
        assertEquals(ImportExportActivity::class.java.name, shadowOf(settings).nextStartedActivity?.component?.className)
    }

    @Test
    fun themeChoiceIsStoredPremiumOnlyBeyondTheFirstAndRecreatesOpenScreens() {
        // The controller is kept because main.get() returns the new instance once the activity is
        // recreated.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val shown = main.get()
        val settings = openSettings()
        settings.click("appearance")
        settings.click("theme_darklight")
        assertTrue(settings.shown() is AppearanceThemesFragment)

        // Without premium, picking the third row still stores "0", so only the first theme can be
        // taken.
        settings.rows("themeList").getPreference(2).performClick()
        assertEquals("0", AppSettings.getThemeDarkLight(app))

        // open screens are recreated only once a choice is taken
        shadowOf(Looper.getMainLooper()).idle()
        // The main screen is still the same instance after idling, so a refused choice recreated
        // nothing.
        assertTrue(main.get() === shown)
        PremiumStatus.setPremiumEnabled(true)
        settings.rows("themeList").getPreference(2).performClick()
        // With premium the third row is stored as "2".
        assertEquals("2", AppSettings.getThemeDarkLight(app))
        // Recreation happens asynchronously, so the test polls until the controller holds a new
        // instance and then checks that the old one was destroyed.
        waitFor { main.get() !== shown }
        assertTrue(main.get() !== shown && shown.isDestroyed)
    }

    @Test
    fun fontAndMasqueradeChoicesAreStored() {
        val settings = openSettings()
        settings.click("appearance")
        settings.click("password_font")
        assertTrue(settings.shown() is AppearanceFontsFragment)
        // The second font row stores FontType.NORMAL; the second masquerade row below stores "1".
        settings.rows("fontList").getPreference(1).performClick()
        assertEquals(FontType.NORMAL, AppSettings.getPasswordFont(app))

        settings.onBackPressed()
        settings.click("password_masquerade")
        assertTrue(settings.shown() is MasqueradeFragment)
        settings.rows("masqueradeList").getPreference(1).performClick()
        assertEquals("1", AppSettings.getPasswordMasquerade(app))
    }

    @Test
    fun autoLockAndSelfDestructionNeedPremium() {
        var settings = openSettings()
        settings.click("security")
        assertFalse((settings.shown() as PreferenceFragmentCompat).findPreference<Preference>("autolock")!!.isEnabled)
        assertFalse((settings.shown() as PreferenceFragmentCompat).findPreference<Preference>("selfdestruction")!!.isEnabled)

        PremiumStatus.setPremiumEnabled(true)
        // A new settings activity is built so the security fragment is created again after premium
        // was switched on.
        settings = openSettings()
        settings.click("security")
        assertTrue((settings.shown() as PreferenceFragmentCompat).findPreference<Preference>("autolock")!!.isEnabled)
        assertTrue((settings.shown() as PreferenceFragmentCompat).findPreference<Preference>("selfdestruction")!!.isEnabled)
    }

    @Test
    fun changePasswordChecksTheOldOneAndRekeys() {
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        // Page 0 of the pager asks for the old password and page 1 for the new one; the pager only
        // moves when a check passes.
        val pager = activity.findViewById<NonSwipeableViewPager>(R.id.pager)
        shadowOf(Looper.getMainLooper()).idle()

        val old = activity.findViewById<EditText>(R.id.editOldPassword)
        old.setText("wrong")
        (old.parent.parent as android.view.View).findViewById<FloatingActionButton>(R.id.fab).performClick()
        // A wrong old password sets an error on the field and keeps the pager on page 0.
        assertEquals(app.getString(R.string.Error_Wrong_Password), old.error)
        assertEquals(0, pager.currentItem)

        old.setText("secret")
        (old.parent.parent as android.view.View).findViewById<FloatingActionButton>(R.id.fab).performClick()
        assertEquals(1, pager.currentItem)

        val new1 = activity.findViewById<EditText>(R.id.editNewPassword1)
        val new2 = activity.findViewById<EditText>(R.id.editNewPassword2)
        new1.setText("better")
        // The second field differs by one letter, so the mismatch error is expected on the first
        // field.
        new2.setText("bettter")
        (new1.parent.parent as android.view.View).findViewById<FloatingActionButton>(R.id.fab).performClick()
        assertEquals(app.getString(R.string.Error_Password_Not_Equal), new1.error)

        new2.setText("better")
        (new1.parent.parent as android.view.View).findViewById<FloatingActionButton>(R.id.fab).performClick()
        // The rekey finishes the activity asynchronously, hence the polling.
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // The stored password is URL-encoded as in logIn, and encoding leaves plain letters
        // unchanged, so "better" compares equal.
        assertEquals("better", App.getInstance().getPassword())

        // Only the new password opens the database after a logout.
        assertFalse(SettingsSession.opensWith(app, "secret"))
        assertTrue(SettingsSession.opensWith(app, "better"))
    }

    @Test
    fun aboutFromTheMainMenuShowsVersionAndNameAndStartsMailLinksAndShare() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // after the main screen's start refreshed the premium state from the (missing) licence
        PremiumStatus.setPremiumEnabled(true)
        val data = MainSession.dataFragment(main)
        data.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_pwlist_about, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The about dialog is found through its tag among the data fragment's child fragments, and
        // its content lives in its own R.id.settings.
        val dialog = data.childFragmentManager.findFragmentByTag("AboutDialog") as AboutDialog
        val about = dialog.childFragmentManager.findFragmentById(R.id.settings)!!.requireView()
        assertEquals("Version 1.0 (#1)", about.findViewById<TextView>(R.id.tvAppVersion).text.toString())
        assertEquals("Password Safe Pro", about.findViewById<TextView>(R.id.appName).text.toString())

        // Returns the next started intent after the click, so it must be called once per click and
        // in order.
        fun click(id: Int): Intent {
            about.findViewById<View>(id).performClick()
            return shadowOf(main).nextStartedActivity
        }
        val mail = click(R.id.contactEmail)
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        val send = mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The mail chooser wraps a SEND intent with exactly one recipient address and a subject
        // built from the app version.
        assertTrue(send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single().contains("@"))
        assertEquals("PasswordSafe Pro v1.0 (#1)", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The website, social and store buttons each start a VIEW intent with an http or https
        // URL.
        for (link in listOf(R.id.contactWebsite, R.id.contactTwitter, R.id.btnGooglePlay)) {
            val view = click(link)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue(view.data.toString().startsWith("http"))
        }
        // The recommend button also starts a chooser, whose wrapped SEND intent carries the share
        // subject.
        val share = click(R.id.btnRecommend).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Password Safe", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
