package com.obteren.passwordsafe.pref

import com.obteren.passwordsafe.main.MainSession
import android.content.Context
import unnamed.App
import unnamed.Catalog
import unnamed.CategoryList
import unnamed.DatabaseHelper
import unnamed.PasswordEntryList
import java.net.URLEncoder

/**
 * The session the login sets up (AbsLoginActivity.doLogin): the database opened with the
 * URL-encoded password, tables created and upgraded, categories, catalog and entries loaded.
 */
object SettingsSession {
    fun logIn(context: Context, password: String) {
        val key = URLEncoder.encode(password, "UTF-8")
        // The login opens with key size 256 first.
        App.getInstance().setKeySize(256)
        if (!DatabaseHelper.databaseFileExists(context)) {
            // A new database is created and upgraded first, failures ignored, then reopened.
            val created = DatabaseHelper.getInstanceWithKey(context, key)
            try {
                created.createTables()
                created.upgradeDatabase(context)
            } catch (e: Exception) {
            }
            created.close()
        }
        val helper = DatabaseHelper.getInstanceWithKey(context, key)
        helper.createTables()
        helper.upgradeDatabase(context)
        App.getInstance().setCategoryList(CategoryList())
        App.getInstance().getCategoryList()?.load(context, helper)
        App.getInstance().setCatalog(Catalog())
        App.getInstance().getCatalog()?.load(context, helper)
        App.getInstance().setEntryList(PasswordEntryList())
        App.getInstance().getEntryList()?.loadEntries(context, helper)
        App.getInstance().setPassword(key)
    }

    /** As a logout: the database closed and the session forgotten. */
    fun logOut() {
        DatabaseHelper.closeDatabase()
        DatabaseHelper.clearInstance()
        App.reset()
    }

    /** Whether the database opens with this password, as the next login would try. */
    fun opensWith(context: Context, password: String): Boolean {
        logOut()
        return try {
            DatabaseHelper.getInstanceWithKey(context, URLEncoder.encode(password, "UTF-8")).getDb() != null
        } catch (e: Exception) {
            false
        } finally {
            logOut()
        }
    }

    fun waitFor(done: () -> Boolean) = MainSession.waitFor(done)
}
