/*
 * Robolectric tests of the statistics screen's three tabs. The @Before step logs in through
 * CatSession and adds three entries. Each test then builds the activity, brings a tab's page up
 * with showTab, finds that page's fragment view by its pager tag, and compares its TextViews with
 * counts traced from those entries. Each test then adds data and shows the same tab again, to
 * check that the page reflects the change. Pages must be shown before page() reads them.
 */
package com.obteren.passwordsafe.statistics

import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.obteren.passwordsafe.categories.CatSession
import com.obteren.passwordsafe.categories.CatSession.app
import com.obteren.passwordsafe.categories.CatSession.idleFor
import com.obteren.passwordsafe.huawei.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.StoredCategory
import unnamed.CategoryRepository
import unnamed.DatabaseHelper

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    /**
     * Element ids of the password and username fields, looked up in loggedInWithEntries; both stay
     * 0 until it has run.
     */
    private var pw = 0
    private var user = 0

    @Before
    fun loggedInWithEntries() {
        CatSession.login()
        pw = CatSession.elementId(R.string.PasswordEntry_Password_DB)
        user = CatSession.elementId(R.string.PasswordEntry_Username_DB)
        // The entries give password values abc, abc and longer1, and usernames for Mail and Shop
        // only; every figure asserted below is derived from these.
        CatSession.addEntry("Mail", user to "me", pw to "abc")
        CatSession.addEntry("Bank", pw to "abc")
        CatSession.addEntry("Shop", user to "shopper", pw to "longer1")
    }

    private fun open(): StatisticsActivity {
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // and views exist before idleFor is called.
        val activity = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        idleFor(1500)
        return activity
    }

    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>"; the
     * !! throws when that page has not been created, so its tab has to be shown first.
     */
    private fun page(activity: StatisticsActivity, position: Int): View =
        activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position")!!.requireView()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun showTab(activity: StatisticsActivity, position: Int) {
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // TabLayout reports a selection only when it changes; selecting the current tab again
        // counts as a reselection. Selecting the next tab first (for position 2, tab 0) makes the
        // target's selection a real change every time, so the page is shown again and picks up
        // later data. The modulo assumes three tabs.
        tabs.getTabAt((position + 1) % 3)!!.select()
        tabs.getTabAt(position)!!.select()
        idleFor(1500)
    }

    @Test
    fun passwordsTabCountsRanksAndFollowsChanges() {
        val activity = open()
        showTab(activity, 0)
        var root = page(activity, 0)
        assertEquals("3", text(root, R.id.tvStatNumberPasswords))
        assertEquals("3", text(root, R.id.tvStatNumberPasswordsInUse))
        // abc is shared by two entries, so one password value repeats and two values are distinct.
        assertEquals("1", text(root, R.id.tvStatNumberRepeatingPasswords))
        assertEquals("2", text(root, R.id.tvStatNumberUniquePasswords))
        assertEquals(2, root.findViewById<ProgressBar>(R.id.pbStatNumberUniquePasswords).progress)
        // Password lengths are 3, 3 and 7: the minimum is 3, the maximum 7, and the average 13 / 3
        // is shown as 4.33.
        assertEquals("3", text(root, R.id.tvStatPasswordLengthMin))
        assertEquals("4.33", text(root, R.id.tvStatPasswordLengthAvg))
        assertEquals("7", text(root, R.id.tvStatPasswordLengthMax))

        // Ranking by usage, most used first; tapping a password lists the entries using it
        val values = app.resources.getStringArray(R.array.Statistics_Ranking_Sort_Values)
        // Looking the value up by name keeps the test independent of the order of the array.
        root.findViewById<Spinner>(R.id.spinSortBy).setSelection(values.indexOf("USAGE_DESC"))
        idleFor(100)
        // A RecyclerView creates its item views only during layout, so without measure and layout
        // getChildAt(0) would give null.
        val ranking = root.findViewById<RecyclerView>(R.id.passwordRankingList).apply { measure(0, 0); layout(0, 0, 1080, 2000) }
        assertEquals("abc", ranking.getChildAt(0).findViewById<TextView>(R.id.rankText).text.toString())
        // abc is used by Mail and Bank, two usages, so it ranks ahead of longer1, which has one.
        assertEquals(app.getString(R.string.Statistics_Usages, 2), ranking.getChildAt(0).findViewById<TextView>(R.id.rankValue).text.toString())
        ranking.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val usage = findListView(dialog.window!!.decorView)!!
        // The dialog lists the entries in title order, Bank then Mail, not in the order they were
        // added.
        assertEquals(listOf("Bank", "Mail"), (0 until usage.adapter.count).map { (usage.adapter.getItem(it) as unnamed.PasswordEntry).getTitle() })

        // Later changes show up when the tab is shown again
        CatSession.addEntry("Shop 2", pw to "abc")
        // The new entry reuses abc, so the password count rises to 4 while the distinct values
        // stay 2 and the repeating value stays 1.
        showTab(activity, 0)
        root = page(activity, 0)
        assertEquals("4", text(root, R.id.tvStatNumberPasswords))
        assertEquals("2", text(root, R.id.tvStatNumberUniquePasswords))
        assertEquals("1", text(root, R.id.tvStatNumberRepeatingPasswords))
    }

    /**
     * Depth-first search of the view tree; it gives the first ListView found, or null when there
     * is none.
     */
    private fun findListView(v: View): ListView? {
        if (v is ListView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findListView(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun categoriesAndElementsTabsCountAssignments() {
        val helper = DatabaseHelper.getInstance(app)
        val work = StoredCategory(-1, null, false, helper, app).apply { name = "Work"; save(helper, app) }
        val home = StoredCategory(-1, null, false, helper, app).apply { name = "Home"; save(helper, app) }
        CategoryRepository.refresh(app)
        val entries = unnamed.App.getInstance().entryList!!.entries
        // Mail gets both categories, Bank gets Work and Shop gets none: 3 assignments over 3
        // entries, so the minimum is 0, the average 3 / 3 = 1.00 and the maximum 2.
        entries.first { it.getTitle() == "Mail" }.apply { history.add(work); history.add(home); saveToDatabase(helper, app) }
        entries.first { it.getTitle() == "Bank" }.apply { history.add(work); saveToDatabase(helper, app) }
        CategoryRepository.refresh(app)

        val activity = open()
        showTab(activity, 1)
        val categories = page(activity, 1)
        assertEquals("2", text(categories, R.id.tvStatNumberCategories))
        assertEquals("3", text(categories, R.id.tvStatNumberCategoriesAssignedTotal))
        assertEquals("0", text(categories, R.id.tvStatAssignedCategoriesMin))
        assertEquals("1.00", text(categories, R.id.tvStatAssignedCategoriesAvg))
        assertEquals("2", text(categories, R.id.tvStatAssignedCategoriesMax))

        showTab(activity, 2)
        val elements = page(activity, 2)
        // Elements per entry are Mail 2, Bank 1 and Shop 2: a total of 5, minimum 1, average 5 / 3
        // = 1.67 and maximum 2.
        assertEquals("4", text(elements, R.id.tvStatNumberElements))
        assertEquals("5", text(elements, R.id.tvStatNumberElementsAssignedTotal))
        assertEquals("1", text(elements, R.id.tvStatAssignedElementsMin))
        assertEquals("1.67", text(elements, R.id.tvStatAssignedElementsAvg))
        assertEquals("2", text(elements, R.id.tvStatAssignedElementsMax))

        // A further entry changes the figures on the next showing
        CatSession.addEntry("Notes", user to "x", pw to "y")
        showTab(activity, 2)
        assertEquals("7", text(page(activity, 2), R.id.tvStatNumberElementsAssignedTotal))
    }
}
