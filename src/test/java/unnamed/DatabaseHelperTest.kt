/*
 * Robolectric tests of DatabaseHelper. openSession sets the key size and password on App and opens
 * the helper with that password as key. tearDown closes the database and clears the helper and App
 * singletons, so the next openSession opens the file anew. Tests call tearDown between openings
 * for that reason.
 */
package unnamed

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        DatabaseHelper.closeDatabase()
        DatabaseHelper.clearInstance()
        App.reset()
    }

    /** The session a login leaves behind: the key size and the URL-encoded password. */
    private fun openSession(password: String): DatabaseHelper {
        App.getInstance().setKeySize(256)
        App.getInstance().setPassword(password)
        return DatabaseHelper.getInstanceWithKey(context, password)
    }

    @Test
    fun databaseOpensOnlyWithItsKey() {
        openSession("first").createTables()
        tearDown()

        // The stand-in throws SQLiteException for the wrong key; DatabaseHelper logs it and stays closed.
        assertNull(openSession("second").database)
        tearDown()

        // Reopening with the first password succeeds, so the failed attempt left the existing
        // database usable.
        assertNotNull(openSession("first").database)
    }

    @Test
    fun newDatabaseIsUpgradedAndEntriesLoadBack() {
        val helper = openSession("secret")
        helper.createTables()
        helper.upgradeDatabase(context)
        // createTables followed by upgradeDatabase is expected to leave a fresh database at schema
        // version 59, with catalog elements 1 to 4.
        assertEquals(59, helper.database.version)

        val catalog = Catalog()
        catalog.load(context, helper)
        assertEquals(listOf(1, 2, 3, 4), catalog.elements.map { it.id })
        App.getInstance().setCatalog(catalog)

        // An id of -1 marks a new entry, which saveToDatabase inserts.
        val entry = PasswordEntry(-1, null, null, false, false, context, false, helper)
        entry.setTitle("Mail")
        val account = Account(-1, context, null)
        // Element id 1 is the first catalog element loaded above.
        account.elementId = 1
        account.value = "alice"
        entry.elements.addElement(account)
        entry.saveToDatabase(helper, context)

        CategoryRepository.load(context)
        // single() also checks that exactly one entry was saved and loaded back.
        val loaded = App.getInstance().entryList!!.entries.single()
        assertEquals("Mail", loaded.getTitle())
        assertEquals("alice", loaded.elements.getElementAt(0)!!.value)
    }
}
