/*
 * Exercises the main screen after login: the entry list with its search, sort and category tiles,
 * opening entries read-only or beside the list, deleting, the toolbar menu, the back key, the
 * notes tab and the dialogs shown at start. Each test builds state with MainSession helpers and
 * acts on real views or on Robolectric shadows of menus, popups and dialogs. It then checks both
 * what the list shows (through shownTitles and list) and what App.getInstance() holds. Loading,
 * filtering and saving finish later, so most checks first poll with waitFor or idle the main
 * looper; started activities are only recorded, so they are read back from the activity's shadow.
 */
package com.obteren.passwordsafe.main

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainSession.createEntry
import com.obteren.passwordsafe.main.MainSession.dataFragment
import com.obteren.passwordsafe.main.MainSession.list
import com.obteren.passwordsafe.main.MainSession.login
import com.obteren.passwordsafe.main.MainSession.shownTitles
import com.obteren.passwordsafe.main.MainSession.waitFor
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertNull
import unnamed.App
import unnamed.AppSettings
import unnamed.LoginRetryHandler
import unnamed.NotesFragment
import unnamed.PasswordReminderDialogs
import unnamed.CategoryRepository
import unnamed.PasswordEntryFragment
import unnamed.PasswordGeneratorFragment
import unnamed.PremiumStatus

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Each test starts from MainSession.reset, because they all share state through
     * App.getInstance().
     */
    @Before
    fun reset() = MainSession.reset()

    @Test
    fun newEntryFromTheFabIsStoredAndListed() {
        val main = login()
        createEntry(main, "Mail", "alice")
        // Waits until the list shows the new entry, since saving and listing finish after
        // createEntry returns; the second call below passes a view id to read each row's
        // first-field text instead of its title.
        waitFor { shownTitles(main) == listOf("Mail") }
        assertEquals(listOf("Mail"), shownTitles(main))
        // the row shows the first field as soon as the entry is saved
        assertEquals(listOf("alice"), shownTitles(main, R.id.textView2))

        // stored: a fresh load from the database finds it with its field
        App.getInstance().setEntryList(null)
        // With the in-memory list dropped, load fills App's entry list again, so the checks that
        // follow fail if the entry existed only in memory.
        CategoryRepository.load(MainSession.app)
        // single() also fails if saving produced a duplicate entry.
        val stored = App.getInstance().entryList!!.entries.single()
        assertEquals("Mail", stored.getTitle())
        assertTrue(stored.elements.getElements().any { it.value == "alice" })
    }

    @Test
    fun searchSortAndCategoryTileFilterTheList() {
        val main = login()
        createEntry(main, "Mail", "alice")
        // the next second, as the date sort tells changes apart by the second
        Thread.sleep(1000)
        createEntry(main, "Bank")
        waitFor { shownTitles(main).size == 2 }
        // Before any sort is picked, the list shows Bank ahead of Mail.
        assertEquals(listOf("Bank", "Mail"), shownTitles(main))

        // sort: the fourth-but-one item, name descending
        val data = dataFragment(main)
        // The sort icon opens a popup, and its listener is called through the shadow with the
        // chosen item, just as a tap on that item would.
        data.requireView().findViewById<ImageView>(R.id.sort).performClick()
        // Taken as the newest popup, which is the one the sort icon has just opened.
        val sortMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(sortMenu).onMenuItemClickListener.onMenuItemClick(sortMenu.menu.findItem(R.id.sort_alphabetical_desc))
        waitFor { shownTitles(main) == listOf("Mail", "Bank") }
        assertEquals(listOf("Mail", "Bank"), shownTitles(main))

        // search box
        data.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_search, 0)
        // The search box appears after the menu action, so its visibility is awaited before
        // typing.
        waitFor { data.requireView().findViewById<android.view.View>(R.id.searchBoxView).visibility == android.view.View.VISIBLE }
        // "ba" matches "Bank" despite the capital B, so the search ignores case; "Mail" contains
        // no "ba".
        data.requireView().findViewById<EditText>(R.id.editSearch).setText("ba")
        waitFor { shownTitles(main) == listOf("Bank") }
        assertEquals(listOf("Bank"), shownTitles(main))
        // the first field of an entry just saved is searched too
        data.requireView().findViewById<EditText>(R.id.editSearch).setText("ali")
        // "ali" appears in no title, so Mail can only be found through its stored field "alice".
        waitFor { shownTitles(main) == listOf("Mail") }
        assertEquals(listOf("Mail"), shownTitles(main))
        // Clearing the query brings both entries back before the next step.
        data.requireView().findViewById<EditText>(R.id.editSearch).setText("")
        waitFor { shownTitles(main).size == 2 }

        // sort by the stored change times: the item labelled newest first lists Bank first
        App.getInstance().setEntryList(null)
        // Reloading from storage gives the entries their stored change times, which the date sort
        // compares.
        CategoryRepository.load(MainSession.app)
        data.requireView().findViewById<ImageView>(R.id.sort).performClick()
        val dateMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The item is found by its visible title, and single() fails if no item or several items
        // carry it.
        val newest = (0 until dateMenu.menu.size()).map { dateMenu.menu.getItem(it) }.single { it.title == "Newest changes first" }
        shadowOf(dateMenu).onMenuItemClickListener.onMenuItemClick(newest)
        // Bank was saved a second after Mail, so newest-first puts it on top.
        waitFor { shownTitles(main) == listOf("Bank", "Mail") }
        assertEquals(listOf("Bank", "Mail"), shownTitles(main))

        // tiles: the "without category" tile filters the list to entries without a category
        data.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_categorylist, 0)
        // The tile view is ready once the adapter holds two tiles and the entry list is no longer
        // shown.
        waitFor { list(main).adapter?.itemCount == 2 && data.getPasswordDataFragment()?.isPasswordShown() == false }
        val tiles = list(main)
        // Lays the tiles out in a 1080 by 4000 area so child views exist and can be clicked.
        tiles.measure(0, 0)
        tiles.layout(0, 0, 1080, 4000)
        // Tile position 1 is the "without category" tile named in the comment above.
        tiles.getChildAt(1).findViewById<android.view.View>(R.id.cvTileContent).performClick()
        // Both entries have no category, so the filtered list still shows two of them.
        waitFor { data.getPasswordDataFragment()?.isPasswordShown() == true && shownTitles(main).size == 2 }
        // The category spinner moves to the same position 1, keeping the selector in step with the
        // tile that was chosen.
        assertEquals(1, data.requireView().findViewById<android.widget.Spinner>(R.id.spinCategory).selectedItemPosition)
        assertEquals(2, shownTitles(main).size)
    }

    @Test
    fun aRowOpensTheEntryReadOnly() {
        val main = login()
        val editor = MainSession.openNewEntryEditor(main)
        val fields = MainSession.editFragment(editor).requireView().findViewById<RecyclerView>(R.id.list)
        // The entry is made through the editor directly, so a password row can be filled before
        // saving.
        MainSession.layOut(fields)
        (0 until fields.childCount).map { fields.getChildAt(it) }.first { it.findViewById<android.view.View>(R.id.generatePassword).visibility == android.view.View.VISIBLE }
            .findViewById<EditText>(R.id.value).setText("Ab3#x")
        val entry = MainSession.fillAndSave(editor, "Mail", "alice")
        waitFor { shownTitles(main) == listOf("Mail") }
        val rows = list(main)
        // With one entry the list holds two items, and the entry's row is child 1.
        rows.getChildAt(1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PasswordEntryAddEditActivity::class.java.name, intent.component?.className)
        assertEquals(entry.entryId, intent.getIntExtra("entry_id", -1))
        // The default of true makes a missing extra fail, so the row must ask for the read-only
        // form explicitly.
        assertFalse(intent.getBooleanExtra("edit", true))

        // The viewer is built from the recorded intent, since Robolectric does not launch it.
        val viewer = Robolectric.buildActivity(PasswordEntryAddEditActivity::class.java, intent).setup().get()
        val overview = viewer.supportFragmentManager.findFragmentById(R.id.container) as PasswordEntryFragment
        waitFor { overview.view?.findViewById<android.widget.TextView>(R.id.extendedHeaderTitle)?.text == "Mail" }
        assertEquals("Mail", overview.requireView().findViewById<android.widget.TextView>(R.id.extendedHeaderTitle).text)

        // "Hide passwords" is on: the password opens masked, show reveals it, hide masks it again
        val values = overview.childFragmentManager.fragments.filterIsInstance<unnamed.PasswordEntryDataFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.list)
        // The field values live in the single PasswordEntryDataFragment child of the overview,
        // whose rows are awaited and then laid out.
        waitFor { (values.adapter?.itemCount ?: 0) > 0 }
        MainSession.layOut(values)
        // Exactly one row, the password row, has a visible toggle; single() fails otherwise.
        val row = (0 until values.childCount).map { values.getChildAt(it) }.single { it.findViewById<android.view.View>(R.id.passwordToggle).visibility == android.view.View.VISIBLE }
        val value = row.findViewById<android.widget.TextView>(R.id.value)
        // Only the variation bits of the input type are compared, so class bits such as the text
        // class do not affect the check.
        val variation = { value.inputType and android.text.InputType.TYPE_MASK_VARIATION }
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, variation())
        row.findViewById<android.view.View>(R.id.passwordToggle).performClick()
        assertEquals("Ab3#x", value.text.toString())
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, variation())
        row.findViewById<android.view.View>(R.id.passwordToggle).performClick()
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, variation())
        // the masked row, reused for the user name, shows it in plain text, also under fixed-length masks
        AppSettings.getPreferences(MainSession.app).edit().putString("password_masquerade", "1").commit()
        // Binding position 0 into the password row's holder checks that a reused row shows the
        // user name in plain text and not masked.
        @Suppress("UNCHECKED_CAST")
        (values.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(values.getChildViewHolder(row), 0)
        assertEquals("alice", value.text.toString())

        // an id the list no longer holds opens no stand-in entry
        io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler { io.reactivex.schedulers.Schedulers.trampoline() }
        App.getInstance().setCurrentEntry(null)
        MainSession.open(entry.entryId + 100, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        io.reactivex.plugins.RxJavaPlugins.reset()
        // No entry has this id, so the current entry must stay null.
        assertNull(App.getInstance().currentEntry)
    }

    @Test
    fun deleteFromTheListAsksFirst() {
        val main = login()
        createEntry(main, "Mail")
        waitFor { shownTitles(main) == listOf("Mail") }

        // A long click opens the row's popup, and its delete item only asks for confirmation.
        list(main).getChildAt(1).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.context_menu_delete))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative answer leaves the one entry in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, App.getInstance().entryList!!.entries.size)

        list(main).getChildAt(1).performLongClick()
        val again = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(again).onMenuItemClickListener.onMenuItemClick(again.menu.findItem(R.id.context_menu_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the positive answer, the looper is idled and the empty list is awaited, since the
        // delete finishes later.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        waitFor { shownTitles(main).isEmpty() }
        assertTrue(App.getInstance().entryList!!.entries.isEmpty())
    }

    @Test
    fun backGoesToTheTilesThenTwiceLogsOut() {
        val main = login()
        // the open list goes back to the category tiles first
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // With the entry list open, the first back press switches to the tiles and keeps the
        // session open.
        waitFor { dataFragment(main).getPasswordDataFragment()?.isPasswordShown() == false }
        assertFalse(dataFragment(main).getPasswordDataFragment()!!.isPasswordShown())
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The second press still leaves the app unlocked; only the third locks it.
        assertTrue(App.getInstance().isUnlocked())
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitFor { !App.getInstance().isUnlocked() }
        assertFalse(App.getInstance().isUnlocked())
    }

    @Test
    fun toolbarMenuOpensItsScreensAndElementsOnlyForPremium() {
        val main = login()
        val data = dataFragment(main)
        val menu = data.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        val screens = mapOf(
            R.id.menu_pwlist_importexport to com.obteren.passwordsafe.pref.ImportExportActivity::class.java,
            R.id.menu_pwlist_settings to com.obteren.passwordsafe.pref.PreferencesOverviewActivity::class.java,
            R.id.menu_pwlist_manage_categories to com.obteren.passwordsafe.categories.CategoriesActivity::class.java,
            R.id.menu_archive to com.obteren.passwordsafe.archive.ArchiveActivity::class.java,
            R.id.menu_pwlist_statistics to com.obteren.passwordsafe.statistics.StatisticsActivity::class.java)
        // Each action must report that it was handled. Reading nextStartedActivity consumes the
        // intent, so each pass sees only its own screen.
        for ((id, screen) in screens) {
            assertTrue(menu.performIdentifierAction(id, 0))
            assertEquals(screen.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
        // These two open fragments, not activities; idling lets their transactions commit before
        // they are looked up by tag.
        menu.performIdentifierAction(R.id.menu_pwlist_passwordgenerator, 0)
        menu.performIdentifierAction(R.id.menu_pwlist_about, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(data.childFragmentManager.findFragmentByTag("PasswordGeneratorFragment") is PasswordGeneratorFragment)
        assertNotNull(data.childFragmentManager.findFragmentByTag("AboutDialog"))

        // The buy button must start the premium screen.
        data.requireView().findViewById<android.view.View>(R.id.buyPro).performClick()
        assertEquals(com.obteren.passwordsafe.premium.PremiumActivity::class.java.name,
            shadowOf(main).nextStartedActivity?.component?.className)

        // tiles/list switch and search
        menu.performIdentifierAction(R.id.menu_categorylist, 0)
        // Switching to tiles shows the list item and switching back shows the tiles item, each
        // awaited because the switch finishes later.
        waitFor { data.getPasswordDataFragment()?.isPasswordShown() == false }
        assertTrue(menu.findItem(R.id.menu_passwordlist).isVisible)
        menu.performIdentifierAction(R.id.menu_passwordlist, 0)
        waitFor { data.getPasswordDataFragment()?.isPasswordShown() == true }
        assertTrue(menu.findItem(R.id.menu_categorylist).isVisible)
        menu.performIdentifierAction(R.id.menu_search, 0)
        val searchBox = data.requireView().findViewById<android.view.View>(R.id.searchBoxView)
        waitFor { searchBox.visibility == android.view.View.VISIBLE }
        assertEquals(android.view.View.VISIBLE, searchBox.visibility)

        // elements: hidden for an unpaid user, shown once a verified purchase sets premium
        assertFalse(menu.findItem(R.id.menu_pwlist_manage_entryelements).isVisible)
        // The premium flag is set and the billing fragments are notified before the item's
        // visibility is checked again.
        PremiumStatus.setPremiumEnabled(true)
        main.notifyBillingFragments()
        assertTrue(menu.findItem(R.id.menu_pwlist_manage_entryelements).isVisible)
        menu.performIdentifierAction(R.id.menu_pwlist_manage_entryelements, 0)
        assertEquals(com.obteren.passwordsafe.elements.ElementsActivity::class.java.name,
            shadowOf(main).nextStartedActivity?.component?.className)

        // Exit locks the app, which is awaited because it completes later.
        menu.performIdentifierAction(R.id.menu_pwlist_exit, 0)
        waitFor { !App.getInstance().isUnlocked() }
        assertFalse(App.getInstance().isUnlocked())
    }

    @Test
    fun splitScreenOpensTheEntryBesideTheList() {
        // The entry is created in the first activity; split screen is then turned on and a new
        // MainActivity built, so it starts with the setting in place.
        val entry = createEntry(login(), "Mail", "alice")
        AppSettings.setSplitScreen(MainSession.app, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val data = main.findDataFragment()!!
        // The new activity may open on the tiles, so the list is switched on only when it is not
        // already shown.
        if (data.getPasswordDataFragment()?.isPasswordShown() != true)
            data.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_passwordlist, 0)
        val rows = data.getPasswordDataFragment()!!.requireView().findViewById<RecyclerView>(R.id.list)
        waitFor { rows.adapter?.itemCount == 2 }
        MainSession.layOut(rows)
        rows.getChildAt(1).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // In split screen the tap starts no activity; the entry opens in entry_container of the
        // same activity.
        assertNull(shadowOf(main).nextStartedActivity)
        val shown = main.supportFragmentManager.findFragmentById(R.id.entry_container) as PasswordEntryFragment
        assertEquals(entry.entryId, shown.entryId)
        waitFor { shown.view?.findViewById<android.widget.TextView>(R.id.extendedHeaderTitle)?.text == "Mail" }
        assertEquals("Mail", shown.requireView().findViewById<android.widget.TextView>(R.id.extendedHeaderTitle).text)
    }

    @Test
    fun notesTabListsTheNotes() {
        val main = login()
        createEntry(main, "Mail", "alice")
        val data = dataFragment(main)
        // Setting the selected tab id switches the content the same way a tap on the tab does.
        data.requireView().findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.action_nav_notes
        val notes = data.childFragmentManager.findFragmentByTag("NotesFragment") as NotesFragment
        val list = notes.requireView().findViewById<RecyclerView>(R.id.notesList)
        // Waits for the single note row of the one entry.
        waitFor { list.adapter?.itemCount == 1 }
        assertEquals(1, list.adapter?.itemCount)
        MainSession.layOut(list)
        assertEquals("Mail", list.getChildAt(0).findViewById<android.widget.TextView>(R.id.notesTitle).text.toString())
        data.requireView().findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.action_nav_entries
        // Back on the entries tab, the password data fragment must be present again and no search
        // fragment may remain.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotNull(data.getPasswordDataFragment())
        assertNull(data.findSearchFragment())
    }

    @Test
    fun startAsksForAutoBackupThenRemindsOfThePassword() {
        val first = login()
        // from the second launch on, the backup question comes first, and alone
        LoginRetryHandler.setCount(MainSession.app, 2)
        // A new MainActivity is built from the first one's intent, so it starts the same way but
        // sees the changed count.
        Robolectric.buildActivity(MainActivity::class.java, first.intent).setup()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main(R.string.Ask_For_Autobackup_Header_Message), ask.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Answering no still marks the question as shown, so the next launch skips it and can show
        // the reminder.
        assertTrue(AppSettings.getAskAutoBackupShown(MainSession.app))
        // a login 29 days ago: the password reminder
        PasswordReminderDialogs.setLastCheckTime(MainSession.app, System.currentTimeMillis() - 29L * 24 * 3600 * 1000)
        // The 29 days come to 29 × 86,400,000 = 2,505,600,000 ms, which is above Int's largest
        // value of 2,147,483,647, so the 29L keeps the product in Long arithmetic.
        Robolectric.buildActivity(MainActivity::class.java, first.intent).setup()
        val remind = ShadowDialog.getLatestDialog() as AlertDialog
        // The reminder must be a different dialog from the backup question, and it must be
        // showing.
        assertTrue(remind !== ask && remind.isShowing)
        assertEquals(main(R.string.PasswordReminder_Message), remind.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    /**
     * Reads an app string resource by id for the message checks.
     */
    private fun main(id: Int) = MainSession.app.getString(id)
}
