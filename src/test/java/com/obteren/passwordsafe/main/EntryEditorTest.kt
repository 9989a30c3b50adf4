/*
 * Drives the entry editor and entry viewer under Robolectric. Each test sets up a flow with
 * MainSession helpers (login, openNewEntryEditor, createEntry, open) and then checks the result in
 * App.getInstance()'s current entry and entry list, not only in the views. Asynchronous steps are
 * settled by idling the main looper or by polling with waitFor until a condition holds. The tests
 * cover the free-user field limit and how premium lifts it, dropping unsaved edits on back,
 * favouriting and duplicating an open entry, and filling a password row from the generator.
 */
package com.obteren.passwordsafe.main

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainSession.createEntry
import com.obteren.passwordsafe.main.MainSession.editFragment
import com.obteren.passwordsafe.main.MainSession.login
import com.obteren.passwordsafe.main.MainSession.openNewEntryEditor
import com.obteren.passwordsafe.main.MainSession.waitFor
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.App
import unnamed.PasswordEntryFragment
import unnamed.PremiumStatus

@RunWith(RobolectricTestRunner::class)
class EntryEditorTest {

    /**
     * Every test begins from MainSession.reset, because all of them read and change state reached
     * through App.getInstance().
     */
    @Before
    fun reset() = MainSession.reset()

    /**
     * Forwards to MainSession.open; the flag picks the editing form (true) or the read-only form
     * (false) of the entry screen.
     */
    private fun open(entryId: Int, edit: Boolean) = MainSession.open(entryId, edit)

    @Test
    fun freeUsersAddOnlyTheFirstFourFieldTypesEachOnce() {
        val main = login()
        val editor = openNewEntryEditor(main)
        val root = editFragment(editor).requireView()
        val rows = root.findViewById<RecyclerView>(R.id.list)
        val entry = App.getInstance().currentEntry!!
        // Six clicks are more than the four allowed types, so some of them must be refused. The
        // checks below then require that no type repeats (list size equals set size), that only
        // the catalog's first four types appear, and that there is exactly one list row per stored
        // field.
        repeat(6) { root.findViewById<View>(R.id.addElement).performClick() }
        val firstFour = App.getInstance().catalog!!.elements.take(4).map { it.id }.toSet()
        val types = entry.elements.getElements().map { it.elementId }
        assertEquals(types.size, types.toSet().size)
        assertTrue(firstFour.containsAll(types))
        assertEquals(types.size, rows.adapter!!.itemCount)

        // a verified purchase lifts the limit; the new row is announced at its own position
        PremiumStatus.setPremiumEnabled(true)
        // Stays -1 unless the adapter reports an insertion, so a full rebind in place of an insert
        // would fail the last check.
        var inserted = -1
        // Registered before the click so the insertion the click causes is seen; only
        // positionStart is kept.
        rows.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted = positionStart }
        })
        root.findViewById<View>(R.id.addElement).performClick()
        assertEquals(types.size + 1, entry.elements.getElements().size)
        // The new row goes at the end: with three fields before, for example, the insertion starts
        // at position 3.
        assertEquals(types.size, inserted)
    }

    @Test
    fun leavingWithUnsavedChangesAsksAndNoDropsThem() {
        val main = login()
        val entry = createEntry(main, "Mail")
        val editor = open(entry.entryId, true)
        // Changing the title gives the editor an unsaved change, which is what makes back ask
        // instead of leaving at once.
        editFragment(editor).requireView().findViewById<EditText>(R.id.editExtendedHeaderTitle).setText("Post")
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The question is taken as the newest dialog known to Robolectric's shadow, since the
        // activity hands out no reference to it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(MainSession.app.getString(R.string.AskSaveChangesMadeMessage),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // The neutral button is the answer that discards the edit; the looper is idled so any work
        // posted by the click runs before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)
        // The stored title is still "Mail", so "Post" was dropped rather than saved.
        assertEquals("Mail", App.getInstance().entryList!!.findById(entry.entryId)!!.getTitle())
    }

    @Test
    fun favouriteAndDuplicateFromTheOpenEntry() {
        val main = login()
        val entry = createEntry(main, "Mail", "alice")
        val viewer = open(entry.entryId, false)
        val overview = viewer.supportFragmentManager.findFragmentById(R.id.container) as PasswordEntryFragment
        // Waits until the viewer has made this entry current and hidden its progress indicator, so
        // the menu actions below act on a loaded entry.
        waitFor { App.getInstance().currentEntry?.entryId == entry.entryId && overview.view?.findViewById<View>(R.id.progressIndicator)?.visibility == View.GONE }

        // A Robolectric fake menu item carries just the id, which is all that
        // onOptionsItemSelected receives here.
        val menu = org.robolectric.fakes.RoboMenuItem(R.id.menu_favorize)
        overview.onOptionsItemSelected(menu)
        // Waits for both the flag in the list and the end of any progress dialog, so the copy step
        // starts only after the favourite step has finished.
        waitFor {
            App.getInstance().entryList!!.findById(entry.entryId)!!.favorite &&
                org.robolectric.shadows.ShadowProgressDialog.getLatestDialog()?.isShowing != true
        }
        assertTrue(App.getInstance().entryList!!.findById(entry.entryId)!!.favorite)

        overview.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.menu_copy))
        // The expected title is built from the app's own format string with "Mail" as its
        // argument, so the check follows whatever wording the resource has.
        val copyTitle = MainSession.app.getString(R.string.PasswordEntry_CopyOf, "Mail")
        waitFor { App.getInstance().entryList!!.entries.any { it.entryId != entry.entryId && it.getTitle() == copyTitle } }
        val copy = App.getInstance().entryList!!.entries.first { it.entryId != entry.entryId }
        assertEquals(copyTitle, copy.getTitle())
        // The copied field value shows that the fields were duplicated along with the title.
        assertTrue(copy.elements.getElements().any { it.value == "alice" })
    }

    @Test
    fun generateButtonFillsThePasswordField() {
        val main = login()
        val editor = openNewEntryEditor(main)
        val edit = editFragment(editor)
        val rows = edit.requireView().findViewById<RecyclerView>(R.id.list)
        // Lays the list out so its rows exist as child views; before that, childCount can be zero.
        MainSession.layOut(rows)
        // The password row is taken to be the first laid-out row whose generate button is visible.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<View>(R.id.generatePassword).visibility == View.VISIBLE }
        row.findViewById<View>(R.id.generatePassword).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // The generator is looked up as a child fragment of the editor under the tag "generator",
        // after the looper has run the transaction.
        val generator = edit.childFragmentManager.findFragmentByTag("generator") as unnamed.PasswordGeneratorFragment
        val generated = generator.requireView().findViewById<android.widget.TextView>(R.id.generatedPassword).text.toString()
        assertTrue(generated.isNotEmpty())
        // Applying goes through the generator toolbar's menu item, the same path a tap takes.
        generator.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
            .performIdentifierAction(R.id.menu_apply, 0)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // A second layout lets the row pick up the value written back from the generator before it
        // is read.
        MainSession.layOut(rows)
        assertEquals(generated, row.findViewById<EditText>(R.id.value).text.toString())
    }
}
