/*
 * Robolectric tests of the category list, the add/edit screen and the assignment screen, each
 * starting from a fresh login. The tests drive the real activities through their views, menus,
 * popups and dialogs. Results are checked against App.getInstance().categoryList and entryList.
 * Activities started for a result are built by hand from the shadow's recorded intent, and their
 * results are fed back with receiveResult.
 */
package com.obteren.passwordsafe.categories

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.ColorPickerSwatch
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import unnamed.App
import com.obteren.passwordsafe.categories.CatSession.app
import com.obteren.passwordsafe.categories.CatSession.idle
import com.obteren.passwordsafe.categories.CatSession.waitFor

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {

    /**
     * Runs before every test, so each one sees a new database with no categories.
     */
    @Before
    fun loggedIn() = CatSession.login()

    private fun openList(): ActivityController<CategoriesActivity> {
        val controller = Robolectric.buildActivity(CategoriesActivity::class.java).setup()
        // The list loads asynchronously, so the test waits until the progress indicator is hidden.
        waitFor { controller.get().findViewById<View>(R.id.progressIndicator).visibility == View.GONE }
        return controller
    }

    /**
     * Lays the grid out at a fixed size so its tiles exist as child views. Without layout,
     * childCount would be 0.
     */
    private fun grid(activity: Activity): RecyclerView = activity.findViewById<RecyclerView>(R.id.categoryList).apply {
        measure(0, 0)
        layout(0, 0, 1080, 2000)
    }

    private fun tileTexts(activity: Activity): List<String> {
        val list = grid(activity)
        return (0 until list.childCount).map { i ->
            val tile = list.getChildAt(i)
            tile.findViewById<TextView>(R.id.tvCatElementTitle1).text.toString() + "|" +
                tile.findViewById<TextView>(R.id.tvCatElementTitle2).text.toString()
        }
    }

    /**
     * Idles the looper so a snackbar that was just shown is attached. It then searches the whole
     * decor tree for the Material snackbar text view and returns null if none is found.
     */
    private fun snackbarText(activity: Activity): String? {
        idle()
        fun find(v: View): TextView? {
            if (v.id == com.google.android.material.R.id.snackbar_text) return v as TextView
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return find(activity.window.decorView)?.text?.toString()
    }

    /** Types a name, picks a swatch and taps save on the add/edit screen. */
    private fun save(intent: Intent, name: String, swatch: Int): CategoriesAddEditActivity {
        val edit = Robolectric.buildActivity(CategoriesAddEditActivity::class.java, intent).setup().get()
        edit.findViewById<EditText>(R.id.editCategoryName).setText(name)
        edit.findViewById<ColorPickerSwatch>(swatch).performClick()
        shadowOf(edit).clickMenuItem(R.id.menu_done)
        return edit
    }

    private fun longPressTile(activity: Activity, index: Int, menuItem: Int) {
        // A long press on the tile's card opens a PopupMenu. The shadow's listener is then invoked
        // directly with the chosen item.
        grid(activity).getChildAt(index).findViewById<CardView>(R.id.cvTileContent).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(menuItem))
    }

    @Test
    fun createEditAndDeleteACategoryFromTheList() {
        val controller = openList()
        val list = controller.get()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty).visibility)

        // Create
        list.findViewById<FloatingActionButton>(R.id.fab).performClick()
        val addIntent = shadowOf(list).nextStartedActivityForResult
        // The padded name "  Work " is later found as "Work", so the stored name has its outer
        // spaces removed.
        val add = save(addIntent.intent, "  Work ", R.id.cpsRed)
        assertTrue(add.isFinishing)
        val work = App.getInstance().categoryList!!.findByName("Work")!!
        assertEquals(app.getColor(R.color.swatch_red), work.helper!!.color)
        // Passes the add screen's result code and intent back to the list, which reacts with the
        // success snackbar.
        shadowOf(list).receiveResult(addIntent.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        assertEquals(app.getString(R.string.PasswordEntry_Successfully_Created), snackbarText(list))
        // Pausing and resuming makes the list reload, so the new tile appears.
        controller.pause().resume()
        waitFor { list.findViewById<View>(R.id.progressIndicator).visibility == View.GONE }
        assertEquals(View.GONE, list.findViewById<View>(R.id.empty).visibility)
        // A new category has no entries, so the tile reads "Work|" followed by the count string
        // formatted with "0".
        assertEquals(listOf("Work|" + String.format(app.getString(R.string.CategoriesList_Count), "0")), tileTexts(list))

        // Edit from the tile's menu: rename and recolour
        longPressTile(list, 0, R.id.context_menu_edit)
        val editIntent = shadowOf(list).nextStartedActivityForResult
        // Editing is started for a result with request code 1, and the intent carries edit=true.
        assertEquals(1, editIntent.requestCode)
        assertTrue(editIntent.intent.getBooleanExtra("edit", false))
        val edit = Robolectric.buildActivity(CategoriesAddEditActivity::class.java, editIntent.intent).setup().get()
        assertEquals("Work", edit.findViewById<EditText>(R.id.editCategoryName).text.toString())
        edit.findViewById<EditText>(R.id.editCategoryName).setText("Office")
        edit.findViewById<ColorPickerSwatch>(R.id.cpsBlue).performClick()
        shadowOf(edit).clickMenuItem(R.id.menu_done)
        assertNull(App.getInstance().categoryList!!.findByName("Work"))
        assertEquals(app.getColor(R.color.swatch_blue), App.getInstance().categoryList!!.findByName("Office")!!.helper!!.color)
        // A rename keeps the row's id, so the category is updated in place and not recreated.
        assertEquals(work.id, App.getInstance().categoryList!!.findByName("Office")!!.id)

        // Delete, confirmed
        controller.pause().resume()
        waitFor { list.findViewById<View>(R.id.progressIndicator).visibility == View.GONE }
        longPressTile(list, 0, R.id.context_menu_delete)
        // Deletion waits for the confirmation dialog. Only the positive button removes the
        // category.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After deleting the only category the list is empty again, and the empty view returns.
        assertEquals(0, App.getInstance().categoryList!!.size)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty).visibility)
        assertEquals(emptyList<String>(), tileTexts(list))
    }

    @Test
    fun aDuplicateOrEmptyNameIsRefused() {
        // The same add intent is reused for all three attempts. category_id -1 marks a new
        // category.
        val intent = Intent(app, CategoriesAddEditActivity::class.java).putExtra("edit", false).putExtra("category_id", -1)
        assertTrue(save(intent, "Work", R.id.cpsRed).isFinishing)

        // " Work" differs from "Work" only by a leading space, yet it is refused as a duplicate.
        // The screen stays open and shows a snackbar.
        val duplicate = save(intent, " Work", R.id.cpsGreen)
        assertFalse(duplicate.isFinishing)
        assertEquals(app.getString(R.string.CategoriesList_CategoryAlreadyExists), snackbarText(duplicate))

        // A name of blanks counts as empty, so nothing is saved.
        val empty = save(intent, "   ", R.id.cpsGreen)
        assertFalse(empty.isFinishing)
        assertEquals(app.getString(R.string.CategoriesList_Cant_Save_No_Content), snackbarText(empty))
        // Only the first "Work" was stored.
        assertEquals(1, App.getInstance().categoryList!!.size)
    }

    @Test
    fun assignEntriesToACategoryFromItsTile() {
        val user = CatSession.elementId(R.string.PasswordEntry_Username_DB)
        CatSession.addEntry("Mail", user to "me@example.org")
        CatSession.addEntry("Bank", user to "12345")
        CatSession.addEntry("Shop")
        val intent = Intent(app, CategoriesAddEditActivity::class.java).putExtra("edit", false).putExtra("category_id", -1)
        save(intent, "Private", R.id.cpsTeal)
        val categoryId = App.getInstance().categoryList!!.findByName("Private")!!.id

        val list = openList().get()
        // A plain tap on the tile, as opposed to a long press, opens the assignment screen.
        grid(list).getChildAt(0).findViewById<CardView>(R.id.cvTileContent).performClick()
        val assignIntent = shadowOf(list).nextStartedActivity
        assertEquals(CategoriesAssignmentActivity::class.java.name, assignIntent.component?.className)
        val assign = Robolectric.buildActivity(CategoriesAssignmentActivity::class.java, assignIntent).setup().get()
        val rows = assign.findViewById<RecyclerView>(R.id.listCategorieAssignment).apply { measure(0, 0); layout(0, 0, 1080, 2000) }
        // All three entries are listed, whether or not they have a username value.
        assertEquals(3, rows.childCount)
        // Sorted by title; the first value is the subtitle.
        assertEquals("Bank", rows.getChildAt(0).findViewById<TextView>(R.id.tvCatElementTitle1).text.toString())
        assertEquals("12345", rows.getChildAt(0).findViewById<TextView>(R.id.tvCatElementTitle2).text.toString())

        // Select all, then untick "Shop" and save
        assign.findViewById<View>(R.id.btnChangeSelection).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.context_menu_select_all))
        // After select-all the rows are laid out again so the rebound views exist before row 2 is
        // tapped.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 2000)
        // The rows are sorted by title (Bank, Mail, Shop), so index 2 is "Shop". Tapping it clears
        // its tick.
        rows.getChildAt(2).performClick()
        shadowOf(assign).clickMenuItem(R.id.menu_done)
        waitFor { assign.isFinishing }
        assertTrue(assign.isFinishing)
        val entries = App.getInstance().entryList!!
        // Two of the three entries, Bank and Mail, end up in the category, and their history lists
        // contain its id.
        assertEquals(2, entries.countByFilter(categoryId))
        assertEquals(listOf("Bank", "Mail"), entries.entries.filter { it.history.contains(categoryId) }.map { it.getTitle() }.sorted())
    }

    @Test
    fun aCustomColourFromThePickerIsSaved() {
        val intent = Intent(app, CategoriesAddEditActivity::class.java).putExtra("edit", false).putExtra("category_id", -1)
        val edit = Robolectric.buildActivity(CategoriesAddEditActivity::class.java, intent).setup().get()
        edit.findViewById<EditText>(R.id.editCategoryName).setText("Travel")
        edit.findViewById<ColorPickerSwatch>(R.id.cpsCustomColor).performClick()
        // Tapping the custom swatch opens a colour picker dialog.
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        fun seekBars(v: View): List<android.widget.SeekBar> = when (v) {
            is android.widget.SeekBar -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { seekBars(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Destructuring takes the first three seek bars in view-tree order as hue, saturation and
        // value.
        val (hue, saturation, value) = seekBars(picker.window!!.decorView)
        hue.progress = 120
        saturation.progress = 100
        // With progress 100 for saturation and for value, the saved colour equals HSVToColor(120,
        // 1, 1). So 100 maps to 1.0, and the result is pure green.
        value.progress = 100
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(edit).clickMenuItem(R.id.menu_done)
        assertEquals(android.graphics.Color.HSVToColor(floatArrayOf(120f, 1f, 1f)),
            App.getInstance().categoryList!!.findByName("Travel")!!.helper!!.color)
    }
}
