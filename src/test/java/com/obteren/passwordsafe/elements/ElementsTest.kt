/*
 * Robolectric tests of the element list, add/edit and merge screens, run from a fresh login.
 * Premium status decides whether editing is allowed. Entries are created through
 * CatSession.addEntry so that elements have stored values. Results are checked both against
 * App.getInstance().catalog and against a Catalog loaded straight from the database.
 */
package com.obteren.passwordsafe.elements

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.categories.CatSession
import com.obteren.passwordsafe.categories.CatSession.app
import com.obteren.passwordsafe.categories.CatSession.idle
import com.obteren.passwordsafe.categories.CatSession.waitFor
import com.obteren.passwordsafe.huawei.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.App
import unnamed.Catalog
import unnamed.DatabaseHelper
import unnamed.PremiumStatus

@RunWith(RobolectricTestRunner::class)
class ElementsTest {

    @Before
    fun loggedIn() = CatSession.login()

    private fun openList(): ElementsActivity {
        val activity = Robolectric.buildActivity(ElementsActivity::class.java).setup().get()
        waitFor { activity.findViewById<View>(R.id.progressIndicator).visibility == View.GONE }
        return activity
    }

    /**
     * Lays out a tall list so every row is a child view that can be found by index.
     */
    private fun rows(activity: Activity, listId: Int = R.id.elementList): RecyclerView =
        activity.findViewById<RecyclerView>(listId).apply { measure(0, 0); layout(0, 0, 1080, 3000) }

    private fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvCatElementTitle1).text.toString() }

    /**
     * Builds a new Catalog from the database on each call, so the result shows what was stored and
     * not the cached in-memory catalog.
     */
    private fun storedOrder(): List<String> =
        Catalog().apply { load(app, DatabaseHelper.getInstance(app)) }.elements.map { it.name }

    @Test
    fun anUnpaidUserCanNeitherAddNorEditNorDelete() {
        val activity = openList()
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()
        // For an unpaid user the add button starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        val row = rows(activity).getChildAt(0)
        row.findViewById<View>(R.id.editElement).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        val before = ShadowDialog.getLatestDialog()
        row.findViewById<View>(R.id.deleteElement).performClick()
        // The delete button opens no new dialog: the latest dialog is still the same instance as
        // before the click.
        assertTrue(ShadowDialog.getLatestDialog() === before)
        // The four elements a fresh database starts with all remain.
        assertEquals(4, App.getInstance().catalog!!.count())
    }

    @Test
    fun premiumAddsEditsReordersAndDeletesElements() {
        PremiumStatus.setPremiumEnabled(true)
        val user = CatSession.elementId(R.string.PasswordEntry_Username_DB)
        CatSession.addEntry("Mail", user to "me")
        val activity = openList()
        val list = rows(activity)
        assertEquals(storedOrder(), titles(list))
        // The username element has a value in exactly one entry ("Mail"), so its row shows the
        // count formatted with "1".
        assertEquals(String.format(app.getString(R.string.CategoriesList_Count), "1"),
            list.getChildAt(titles(list).indexOf(app.getString(R.string.PasswordEntry_Username_DB))).findViewById<TextView>(R.id.tvCatElementTitle2).text.toString())

        // Add
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()
        val add = Robolectric.buildActivity(ElementsAddEditActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        add.findViewById<EditText>(R.id.editElementName).setText("PIN")
        // Tapping each cell toggles its switch, which is off at the start.
        add.findViewById<View>(R.id.handleAsPasswordFieldCell).performClick()
        add.findViewById<View>(R.id.useForNewEntryCell).performClick()
        shadowOf(add).clickMenuItem(R.id.menu_done)
        assertTrue(add.isFinishing)
        val pin = App.getInstance().catalog!!.findByName("PIN")!!
        assertTrue(pin.isHandleAsPasswordField)
        assertFalse(pin.isHandleAsWebsite)

        // A name already used, in any case, is refused
        val again = Robolectric.buildActivity(ElementsAddEditActivity::class.java, shadowOf(activity).let {
            // A fresh intent for a new element: edit=false and element_id -1.
            android.content.Intent(app, ElementsAddEditActivity::class.java).putExtra("edit", false).putExtra("element_id", -1)
        }).setup().get()
        // "pin" clashes with the existing "PIN", so the screen does not finish.
        again.findViewById<EditText>(R.id.editElementName).setText("pin")
        shadowOf(again).clickMenuItem(R.id.menu_done)
        assertFalse(again.isFinishing)
        // Four starting elements plus "PIN" make five, so the refused name added nothing.
        assertEquals(5, App.getInstance().catalog!!.count())

        // Edit from the row's button
        val onResume = Robolectric.buildActivity(ElementsActivity::class.java).setup().get()
        waitFor { onResume.findViewById<View>(R.id.progressIndicator).visibility == View.GONE }
        val list2 = rows(onResume)
        list2.getChildAt(titles(list2).indexOf("PIN")).findViewById<View>(R.id.editElement).performClick()
        // Editing is started for a result with request code 1, and the form shows the stored
        // switch states.
        val editIntent = shadowOf(onResume).nextStartedActivityForResult
        assertEquals(1, editIntent.requestCode)
        val edit = Robolectric.buildActivity(ElementsAddEditActivity::class.java, editIntent.intent).setup().get()
        assertTrue(edit.findViewById<SwitchCompat>(R.id.handleAsPasswordFieldSwitch).isChecked)
        edit.findViewById<EditText>(R.id.editElementName).setText("Card PIN")
        shadowOf(edit).clickMenuItem(R.id.menu_done)
        // The rename keeps the element's id.
        assertEquals(pin.id, App.getInstance().catalog!!.findByName("Card PIN")!!.id)

        // Reorder: the first row dragged below the second is stored at once
        val adapter = list2.adapter as unnamed.ElementsListAdapter
        val first = storedOrder()[0]
        val second = storedOrder()[1]
        adapter.onItemMove(0, 1)
        // onItemMove updates the adapter during the drag and onItemMoved stores the order. With
        // stored order [A, B, C, D], the move from 0 to 1 gives [B, A, C, D].
        adapter.onItemMoved(0, 1)
        assertEquals(listOf(second, first), storedOrder().take(2))
        // a second drag starts from that order: the fourth row to the top
        val fourth = storedOrder()[3]
        adapter.onItemMove(3, 0)
        // The next move from 3 to 0 starts from [B, A, C, D] and gives [D, B, A, C].
        adapter.onItemMoved(3, 0)
        assertEquals(listOf(fourth, second, first), storedOrder().take(3))
        // the list opened again shows the stored order
        assertEquals(storedOrder(), titles(rows(openList())))

        // Delete, confirmed: the row and the values go
        val index = titles(rows(onResume)).indexOf(app.getString(R.string.PasswordEntry_Username_DB))
        // Uses the list from the earlier screen, laid out again by rows().
        rows(onResume).getChildAt(index).findViewById<View>(R.id.deleteElement).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The deletion runs asynchronously, so the test polls until the username row is gone.
        waitFor { !titles(rows(onResume)).contains(app.getString(R.string.PasswordEntry_Username_DB)) }
        assertFalse(titles(rows(onResume)).contains(app.getString(R.string.PasswordEntry_Username_DB)))
        // The deleted element is also gone from the catalog, not just from the list.
        assertNull(App.getInstance().catalog!!.findById(user))
    }

    @Test
    fun mergeMovesTheValuesToTheTargetAndDropsTheSources() {
        PremiumStatus.setPremiumEnabled(true)
        val user = CatSession.elementId(R.string.PasswordEntry_Username_DB)
        val notes = CatSession.elementId(R.string.PasswordEntry_Notices_DB)
        CatSession.addEntry("Mail", user to "me", notes to "old")
        CatSession.addEntry("Bank", notes to "teller")

        val list = openList()
        shadowOf(list).clickMenuItem(R.id.menu_merge)
        val controller = Robolectric.buildActivity(ElementsMergeActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        val merge = controller.get()
        waitFor { merge.findViewById<View>(R.id.progressIndicator).visibility == View.GONE }
        val rows = rows(merge)
        // One pick is not enough
        rows.getChildAt(titles(rows).indexOf(app.getString(R.string.PasswordEntry_Username_DB))).performClick()
        merge.findViewById<FloatingActionButton>(R.id.fab).performClick()
        idle()
        // With one element picked, the fragment count stays at one, so the confirm step has not
        // been opened.
        assertEquals(1, merge.supportFragmentManager.fragments.size)
        rows.getChildAt(titles(rows).indexOf(app.getString(R.string.PasswordEntry_Notices_DB))).performClick()
        // a turn of the device keeps both picks
        val turned = controller.recreate().get()
        waitFor { turned.findViewById<View>(R.id.progressIndicator).visibility == View.GONE }
        turned.findViewById<FloatingActionButton>(R.id.fab).performClick()
        idle()

        val confirm = turned.supportFragmentManager.findFragmentByTag("ElementsMergeConfirmFragment")!!.requireView()
        val spinner = confirm.findViewById<Spinner>(R.id.targetElementSpinner)
        spinner.setSelection(1) // the notes field is the target
        confirm.findViewById<FloatingActionButton>(R.id.fab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The merge runs asynchronously, and the screen finishes when it is done.
        waitFor { turned.isFinishing }
        assertTrue(turned.isFinishing)

        val catalog = App.getInstance().catalog!!
        assertNull(catalog.findById(user))
        // The notes element now holds "old" and "teller" plus the username value "me" moved from
        // Mail, so its count is 3.
        assertEquals(3, catalog.findById(notes)!!.getContentCount(DatabaseHelper.getInstance(app)))
        val mail = App.getInstance().entryList!!.entries.first { it.getTitle() == "Mail" }
        // Mail keeps both its values, now both under the notes element.
        assertEquals(setOf("me", "old"), mail.elements.getElements().filter { it.getElementId() == notes }.map { it.getValue() }.toSet())
    }
}
