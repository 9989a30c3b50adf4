/*
 * Exercises the password generator through its screens and plain classes: the generator dialog
 * inside PasswordGeneratorActivity, the same dialog hosted by a fragment implementing
 * PasswordTarget, the home-screen widget with its update service and configure screen, and the
 * strength scorer with its colours. Generator choices are stored through AppSettings as soon as a
 * switch or slider changes, and a newly built activity reads them back. Because of this, the order
 * of clicks within a test matters. UI steps find views on the fragment's root view and idle the
 * main looper after setup, recreation and dismissal, so posted transactions have run before
 * anything is checked.
 */
package com.obteren.passwordsafe.passwordgenerator

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.passwordgenerator.widget.UpdateWidgetService
import com.obteren.passwordsafe.passwordgenerator.widget.Widget3x1
import com.obteren.passwordsafe.passwordgenerator.widget.WidgetConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppSettings
import unnamed.PasswordGenerator
import unnamed.PasswordGeneratorFragment
import unnamed.PasswordStrengthChecker
import unnamed.PasswordStrengthColors
import unnamed.PasswordTarget
import unnamed.WidgetPreferences

@RunWith(RobolectricTestRunner::class)
class GeneratorTest {
    /**
     * Robolectric's application context, used for system services, string and colour lookups and
     * the stored settings.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs everything queued on the main looper; fragment transactions, dialog shows and
     * dismissals are posted rather than run at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the first item of the primary clip as text; the !! makes the test fail with an
     * exception when nothing was copied at all.
     */
    private fun clipboardText(): String =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Finds the dialog by a tag equal to its class's simple name, so this works only for the copy
     * the activity itself shows under that tag.
     */
    private fun generatorOf(activity: PasswordGeneratorActivity): PasswordGeneratorFragment =
        activity.supportFragmentManager.findFragmentByTag(PasswordGeneratorFragment::class.java.simpleName) as PasswordGeneratorFragment

    /**
     * One long flow: each step starts from the switches and stored settings that the steps before
     * it left behind.
     */
    @Test
    fun generatorScreenGeneratesCopiesKeepsSettingsAndClosesWithTheDialog() {
        // Stored before the activity is built, so the first password shown already has length 14.
        AppSettings.setPwGenLength(app, 14)
        val controller = Robolectric.buildActivity(PasswordGeneratorActivity::class.java).setup()
        idle()
        val root = generatorOf(controller.get()).requireView()
        val shown = root.findViewById<TextView>(R.id.generatedPassword)
        assertEquals(14, shown.text.length)

        // Digits only, no repeats: ten distinct digits fill a length of 10.
        root.findViewById<SwitchCompat>(R.id.swAZUppercase).performClick()
        // The expected output below is digits only, so after this click digits are the only
        // character set still on.
        root.findViewById<SwitchCompat>(R.id.swAZLowercase).performClick()
        // Setting progress in code still reaches the SeekBar listener, and the checks below rely
        // on that listener storing 10.
        root.findViewById<SeekBar>(R.id.sbPasswordLength).progress = 10
        // Ten distinct digits and length 10 leave exactly one of each digit, which the toSet size
        // of 10 checks.
        root.findViewById<SwitchCompat>(R.id.generatorNoDuplicates).performClick()
        assertTrue(shown.text.matches(Regex("[0-9]{10}")))
        assertEquals(10, shown.text.toSet().size)
        // Each switch and the slider write through to AppSettings at once, with no separate save
        // step.
        assertFalse(AppSettings.getPwGenAzUppercase(app))
        assertFalse(AppSettings.getPwGenAllowDuplicates(app))
        assertEquals(10, AppSettings.getPwGenLength(app))

        // An exclude set only counts while its switch is on.
        root.findViewById<SwitchCompat>(R.id.swExcludeChars).performClick()
        // Excluding all ten digits leaves nothing to draw from, so the error text replaces the
        // password and copying is disabled.
        root.findViewById<EditText>(R.id.editExcludeChars).setText("0123456789")
        assertEquals(app.getString(R.string.PasswordGenerator_NoUsableCharacters), shown.text.toString())
        assertFalse(root.findViewById<ImageButton>(R.id.copyPassword).isEnabled)
        // The exclude text still holds all ten digits, but with its switch off it is ignored and
        // digit passwords come back.
        root.findViewById<SwitchCompat>(R.id.swExcludeChars).performClick()
        assertTrue(shown.text.matches(Regex("[0-9]{10}")))

        // Copying after a regeneration must put the newly shown text on the clipboard, not the
        // earlier password.
        root.findViewById<ImageButton>(R.id.regeneratePassword).performClick()
        root.findViewById<ImageButton>(R.id.copyPassword).performClick()
        assertEquals(shown.text.toString(), clipboardText())

        // Nothing selected: refused, and the choice is kept for the next time.
        root.findViewById<SwitchCompat>(R.id.swNumbers).performClick()
        // With every set off, the error text is shown; the switch state is still stored for the
        // next screen.
        assertEquals(app.getString(R.string.PasswordGenerator_NoUsableCharacters), shown.text.toString())
        // A second activity, built while the first still exists, reads the stored settings rather
        // than the first screen's views.
        val again = Robolectric.buildActivity(PasswordGeneratorActivity::class.java).setup()
        // Rotated: the restored dialog stays the only one.
        again.recreate()
        // Idling lets the recreated activity restore its fragments before they are counted.
        idle()
        // Recreation must not add a new dialog on top of the one the fragment manager restored.
        assertEquals(1, again.get().supportFragmentManager.fragments.count { it is PasswordGeneratorFragment })
        val root2 = generatorOf(again.get()).requireView()
        // Both values come from the first screen: numbers were switched off last, and
        // no-duplicates was switched on earlier.
        assertFalse(root2.findViewById<SwitchCompat>(R.id.swNumbers).isChecked)
        assertTrue(root2.findViewById<SwitchCompat>(R.id.generatorNoDuplicates).isChecked)

        // Dismissing the dialog must also finish the activity that hosts it.
        generatorOf(again.get()).dismiss()
        idle()
        assertTrue(again.get().isFinishing)
    }

    /** The entry editor's part: it implements PasswordTarget and opens the generator for a field. */
    class EditorStandIn : Fragment(), PasswordTarget {
        /**
         * The id and password from the last onPasswordGenerated call; it stays null until the
         * generator applies a password.
         */
        var received: Pair<Int?, String>? = null
        /**
         * An empty layout is enough, because the fragment only has to be added so it can host a
         * child dialog.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)
        override fun onPasswordGenerated(entryElementId: Int?, password: String) {
            received = entryElementId to password
        }
    }

    /**
     * The dialog is shown on the editor's child fragment manager, so applying must report back to
     * that parent fragment.
     */
    @Test
    fun applyHandsThePasswordToTheFieldItWasOpenedFor() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val editor = EditorStandIn()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, editor).commitNow()
        // 7 is the element id the dialog is opened for; the callback must return the same id
        // beside the password.
        PasswordGeneratorFragment.newInstance(7).show(editor.childFragmentManager, "gen")
        idle()
        val generator = editor.childFragmentManager.findFragmentByTag("gen") as PasswordGeneratorFragment
        val root = generator.requireView()
        val password = root.findViewById<TextView>(R.id.generatedPassword).text.toString()
        // Applying hands over the password currently shown and then removes the dialog.
        root.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_apply, 0)
        idle()
        assertEquals(7 to password, editor.received)
        assertFalse(generator.isAdded)
    }

    /**
     * The regex allows the digits listed in excludeChars but neither 0 nor 1. The excluded text is
     * therefore not applied here, while excludeAmbiguous is. isValid must agree and not refuse a
     * setup that generate can still fill.
     */
    @Test
    fun excludeSetIsJudgedLikeGenerateWhenItsSwitchIsOff() {
        val generator = PasswordGenerator().apply {
            useDigits = true
            excludeAmbiguous = true
            excludeChars = "23456789"
            length = 6
        }
        assertTrue(generator.isValid())
        assertTrue(generator.generate().matches(Regex("[2-9]{6}")))
    }

    @Test
    fun widgetButtonShowsACopiedPasswordAndKeepsItsButtons() {
        val manager = AppWidgetManager.getInstance(app)
        // Places a widget with the dark layout; getViewFor returns the view the shadow inflated
        // for that id.
        val widgetId = shadowOf(manager).createWidget(Widget3x1::class.java, R.layout.widget_dark)
        // The update service reads these stored settings when it generates the widget's password.
        AppSettings.setPwGenLength(app, 16)
        AppSettings.setPwGenExcludeSimilarChars(app, true)
        val view = shadowOf(manager).getViewFor(widgetId)

        // The click only starts UpdateWidgetService. Robolectric records started services without
        // running them, so the test runs onHandleIntent itself on this thread.
        view.findViewById<View>(R.id.btnGeneratePassword).performClick()
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(UpdateWidgetService::class.java.name, serviceIntent.component?.className)
        Robolectric.buildIntentService(UpdateWidgetService::class.java, serviceIntent).create().get().onHandleIntent(serviceIntent)
        idle()

        // The view is read again after the service has pushed the new content to the widget.
        val shownView = shadowOf(manager).getViewFor(widgetId)
        val password = shownView.findViewById<TextView>(R.id.tvPassword).text.toString()
        assertEquals(16, password.length)
        // With similar characters excluded, none of the listed look-alike characters may appear.
        assertTrue(password.none { it in "iI1lLoO0" })
        assertEquals(password, clipboardText())
        // Polls for up to five seconds, idling every 20 ms, because the copy toast only shows once
        // queued work has run.
        val end = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertEquals(app.getString(R.string.PasswordGenerator_Copied), ShadowToast.getTextOfLatestToast())

        // The buttons still work after the password was shown, and a second press works too.
        shownView.findViewById<View>(R.id.btnConfig).performClick()
        // The config button must still start the configure screen after the widget's views were
        // replaced by the update.
        assertEquals(WidgetConfigureActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // A second press must generate again, so the widget has to show a password different from
        // the first.
        shownView.findViewById<View>(R.id.btnGeneratePassword).performClick()
        val second = shadowOf(app).nextStartedService
        Robolectric.buildIntentService(UpdateWidgetService::class.java, second).create().get().onHandleIntent(second)
        assertNotEquals(password, shadowOf(manager).getViewFor(widgetId).findViewById<TextView>(R.id.tvPassword).text.toString())
    }

    @Test
    fun configureSetsThemeAndTransparencyOfThePlacedWidget() {
        val manager = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(manager).createWidget(Widget3x1::class.java, R.layout.widget_dark)
        val intent = Intent(app, WidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // The widget id travels in the standard extra, and the screen configures that one widget.
        val activity = Robolectric.buildActivity(WidgetConfigureActivity::class.java, intent).setup().get()
        activity.findViewById<Spinner>(R.id.spinTheme).setSelection(1)
        // The test expects progress 3 to show as 70 percent in the label, while the stored
        // transparency stays the raw progress value.
        activity.findViewById<SeekBar>(R.id.sbTransparency).progress = 3
        assertEquals(String.format(app.getString(R.string.X_Percent), "70"), activity.findViewById<TextView>(R.id.tvTransparency).text.toString())
        // Saving stores theme and transparency under this widget's id, returns RESULT_OK with the
        // id, and finishes.
        activity.findViewById<Button>(R.id.btnSaveWidget).performClick()

        assertEquals(1, WidgetPreferences.getWidgetTheme(app, widgetId))
        assertEquals(3, WidgetPreferences.getWidgetTransparency(app, widgetId))
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)

        // Without a widget id the screen closes at once, cancelled.
        val bare = Robolectric.buildActivity(WidgetConfigureActivity::class.java).setup().get()
        // Without EXTRA_APPWIDGET_ID the screen finishes during setup and reports RESULT_CANCELED.
        assertTrue(bare.isFinishing)
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(bare).resultCode)
    }

    @Test
    fun strengthScoresAndTheirColours() {
        // Scores run from 0 for the weak word to 4 for the long mixed password, and -1 is returned
        // for null.
        val weak = PasswordStrengthChecker.getScore("password")
        val strong = PasswordStrengthChecker.getScore("vT9#qL2!xR7@mZ4&")
        assertEquals(0, weak)
        assertEquals(4, strong)
        assertEquals(-1, PasswordStrengthChecker.getScore(null))
        // The score picks the colour: 0 maps to score_red and 4 maps to score_green.
        assertEquals(app.getColor(R.color.score_red), PasswordStrengthColors.getScoreColor(app, weak))
        assertEquals(app.getColor(R.color.score_green), PasswordStrengthColors.getScoreColor(app, strong))
        // isDarkColor must tell black from white, which lets callers pick a readable contrast.
        assertTrue(PasswordStrengthColors.isDarkColor(app.getColor(R.color.black)))
        assertFalse(PasswordStrengthColors.isDarkColor(app.getColor(R.color.white)))
    }
}
