package unnamed

import android.app.Activity
import android.content.Context

/**
 * Loads the session's data (categories, element catalog, entries) from the open database into
 * App, and keeps the auto backup that DatabaseHelper restores after corruption.
 */
class CategoryRepository {
    companion object {

        /**
         * Loads categories, catalog and entries into App, with cipher memory security off while
         * loading. Nothing happens without an open database.
         */
        @JvmStatic
        fun load(context: Context?) {
            if (context == null) return
            val helper = DatabaseHelper.getInstance(context)
            if (helper?.database == null) return
            helper.disableMemorySecurity()
            try {
                val categoryList = CategoryList()
                categoryList.load(context, helper)
                val catalog = Catalog()
                catalog.load(context, helper)
                val entryList = PasswordEntryList()
                entryList.loadEntries(context, helper)
                App.getInstance().setCategoryList(categoryList)
                App.getInstance().setCatalog(catalog)
                App.getInstance().setEntryList(entryList)
            } finally {
                helper.enableMemorySecurity()
            }
        }

        @JvmStatic
        fun refresh(context: Context?) {
            load(context)
        }

        /**
         * Loads whatever part of the session's data is missing.
         */
        @JvmStatic
        fun checkData(context: Context?) {
            val app = App.getInstance()
            if (app.categoryList == null || app.catalog == null || app.entryList == null) load(context)
        }

        /**
         * Copies the database file to PasswordSafe_AutoBackup.db in the external database folder.
         */
        @JvmStatic
        fun runAutoBackup(baseContext: Context?, context: Context, activity: Activity?) {
            val source = AppSettings.getDatabaseFile(context)
            if (!java.io.File(source).exists()) return
            ImageShareHelper.copyDatabase(source, AppSettings.getExternalDatabaseDir(context) + "/PasswordSafe_AutoBackup.db")
        }
    }
}
