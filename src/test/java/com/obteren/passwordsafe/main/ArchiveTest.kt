/*
 * Covers archiving entries and the password history, both behind premium. Each test logs in on a
 * fresh MainSession, creates entries through the main screen and opens them with MainSession.open.
 * overviewOf waits until the app's current entry is the opened one and its progress indicator is
 * gone, so menu actions act on loaded data. Results are read back from App's entry list and the
 * main list's shown titles. The archive screen's RecyclerView is measured and laid out by hand
 * before its rows are touched.
 */
package com.obteren.passwordsafe.main

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.archive.ArchiveActivity
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainSession.createEntry
import com.obteren.passwordsafe.main.MainSession.editFragment
import com.obteren.passwordsafe.main.MainSession.fillAndSave
import com.obteren.passwordsafe.main.MainSession.list
import com.obteren.passwordsafe.main.MainSession.login
import com.obteren.passwordsafe.main.MainSession.shownTitles
import com.obteren.passwordsafe.main.MainSession.waitFor
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import unnamed.App
import unnamed.PasswordEntryFragment
import unnamed.PasswordEntryHistoryFragment
import unnamed.PremiumStatus

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {

    @Before
    fun reset() = MainSession.reset()

    private fun open(entryId: Int, edit: Boolean) = MainSession.open(entryId, edit)

    private fun overviewOf(viewer: PasswordEntryAddEditActivity, entryId: Int): PasswordEntryFragment {
        val overview = viewer.supportFragmentManager.findFragmentById(R.id.container) as PasswordEntryFragment
        // Both checks are needed: the current entry must be this one, and its loading must have
        // ended.
        waitFor { App.getInstance().currentEntry?.entryId == entryId && overview.view?.findViewById<View>(R.id.progressIndicator)?.visibility == View.GONE }
        return overview
    }

    @Test
    fun archivingFromTheEntryNeedsPremium() {
        val main = login()
        val entry = createEntry(main, "Mail")
        val viewer = open(entry.entryId, false)
        val overview = overviewOf(viewer, entry.entryId)

        // The menu action is sent straight to the fragment with a RoboMenuItem; without premium
        // the entry must stay unarchived.
        overview.onOptionsItemSelected(RoboMenuItem(R.id.menu_archive))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(entry.archived)

        PremiumStatus.setPremiumEnabled(true)
        overview.onOptionsItemSelected(RoboMenuItem(R.id.menu_archive))
        // Archiving closes the viewer, and the entry then drops out of the main list.
        waitFor { viewer.isFinishing }
        assertTrue(App.getInstance().entryList!!.findById(entry.entryId)!!.archived)
        waitFor { shownTitles(main).isEmpty() }
        assertTrue(shownTitles(main).isEmpty())
    }

    @Test
    fun archiveFromTheListThenUnarchiveAndDeleteOnTheArchiveScreen() {
        val main = login()
        val mail = createEntry(main, "Mail")
        val bank = createEntry(main, "Bank")
        // Both entries must be shown before the long presses start.
        waitFor { shownTitles(main).size == 2 }
        // as a verified purchase would (each screen re-reads the stored licence at start)
        PremiumStatus.setPremiumEnabled(true)
        // The same child position is long-pressed on both passes. Waiting for 1 - i titles (1,
        // then 0) makes sure the list has refreshed before the next press.
        for (i in 0..1) {
            list(main).getChildAt(1).performLongClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.context_menu_archive))
            waitFor { shownTitles(main).size == 1 - i }
        }
        val entries = App.getInstance().entryList!!
        assertTrue(entries.findById(mail.entryId)!!.archived && entries.findById(bank.entryId)!!.archived)

        val archive = Robolectric.buildActivity(ArchiveActivity::class.java).setup().get()
        val rows = archive.findViewById<RecyclerView>(R.id.list)
        waitFor { rows.adapter?.itemCount == 2 }
        // The list is measured and laid out with an explicit 1080 × 4000 size so its row views
        // exist for getChildAt; "Bank" is expected in the first row.
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 4000)
        assertEquals("Bank", rows.getChildAt(0).findViewById<android.widget.TextView>(R.id.textView1).text.toString())

        // Unarchiving drops the row here, clears the flag and brings "Bank" back to the main list.
        rows.getChildAt(0).findViewById<View>(R.id.unarchive).performClick()
        waitFor { rows.adapter?.itemCount == 1 }
        assertFalse(App.getInstance().entryList!!.findById(bank.entryId)!!.archived)
        waitFor { shownTitles(main) == listOf("Bank") }

        // Laid out again so the remaining row is rebound before child 0 is taken.
        rows.layout(0, 0, 1080, 4000)
        rows.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        waitFor { rows.adapter?.itemCount == 0 }
        assertEquals(null, App.getInstance().entryList!!.findById(mail.entryId))
    }

    @Test
    fun changedPasswordsAreKeptInThePremiumHistory() {
        val main = login()
        val entry = createEntry(main, "Mail")
        val catalog = App.getInstance().catalog!!
        // The first catalog element handled as a password field gives the type id used to find the
        // entry's password field.
        val passwordType = catalog.elements.first { it.isHandleAsPasswordField }.id

        // give the entry a password, then change it
        for (value in listOf("first-secret", "second-secret")) {
            val editor = open(entry.entryId, true)
            val current = App.getInstance().currentEntry!!
            val field = current.elements.getElements().firstOrNull { it.elementId == passwordType }
            if (field == null) {
                val root = editFragment(editor).requireView()
                while (current.elements.getElements().none { it.elementId == passwordType }) {
                    root.findViewById<View>(R.id.addElement).performClick()
                }
            }
            current.elements.getElements().first { it.elementId == passwordType }.value = value
            editFragment(editor).requireView().findViewById<EditText>(R.id.editExtendedHeaderTitle).setText("Mail")
            fillAndSave(editor, "Mail", null)
        }

        // unpaid: the history page shows the upgrade view
        val viewer = open(entry.entryId, false)
        val overview = overviewOf(viewer, entry.entryId)
        // The history page is found among the overview's child fragments; without premium it shows
        // the no-pro view.
        var history = overview.childFragmentManager.fragments.filterIsInstance<PasswordEntryHistoryFragment>().first()
        assertEquals(View.VISIBLE, history.requireView().findViewById<LinearLayout>(R.id.noProView).visibility)

        PremiumStatus.setPremiumEnabled(true)
        // Opened again after premium is switched on, so the new screen reads the changed status.
        val paid = open(entry.entryId, false)
        history = overviewOf(paid, entry.entryId).childFragmentManager.fragments.filterIsInstance<PasswordEntryHistoryFragment>().first()
        val rows = history.requireView().findViewById<RecyclerView>(R.id.list)
        // The wait allows three or more rows, and the assert below then requires exactly three, so
        // extra rows still fail.
        waitFor { (rows.adapter?.itemCount ?: 0) >= 3 }
        // one header and both stored values
        assertEquals(3, rows.adapter!!.itemCount)
    }
}
