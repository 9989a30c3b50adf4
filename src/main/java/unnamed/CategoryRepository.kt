package unnamed

import android.app.Activity
import android.content.Context
import com.obteren.passwordsafe.huawei.R
import io.reactivex.Observable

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
         * Copies the database file to PasswordSafe_AutoBackup.db in the external database folder, and
         * with the automatic backup on, a dated copy to the backup folder.
         */
        @JvmStatic
        fun runAutoBackup(baseContext: Context?, context: Context, activity: Activity?) {
            val source = AppSettings.getDatabaseFile(context)
            if (!java.io.File(source).exists()) return
            if (AppSettings.getAutoBackupToSdCard(context)) DatabaseTasks.autoBackup(59, null, !AppSettings.getAutoBackupOnceADay(context), context)
            ImageShareHelper.copyDatabase(source, AppSettings.getExternalDatabaseDir(context) + "/PasswordSafe_AutoBackup.db")
        }

        /**
         * The category filter's choices: all entries (-1), entries without a category (0), then
         * each category by name, with its entry count and colour. The spinner and the tiles share
         * this list, so a tile's position is its spinner position.
         */
        @JvmStatic
        fun categories(context: Context): Observable<List<Category>> = Observable.fromCallable {
            val result = ArrayList<Category>()
            val entries = App.getInstance().entryList
            val count: (Int) -> String = { id ->
                context.getString(R.string.CategoriesList_Count, (entries?.countByFilter(id) ?: 0).toString())
            }
            result.add(Category(-1, context.getString(R.string.PasswordList_Category_All), count(-1)))
            result.add(Category(0, context.getString(R.string.PasswordList_Category_Without), count(0)))
            val list = App.getInstance().categoryList
            if (list != null) {
                for (cat in list.categoriesCopy.sortedBy { it.name.lowercase() }) {
                    val color = cat.helper?.color ?: 0
                    result.add(Category(cat.id, cat.name, count(cat.id), color,
                        color != 0 && PasswordStrengthColors.isDarkColor(color)))
                }
            }
            result as List<Category>
        }

        @JvmStatic
        fun getCategories(context: Context): Observable<List<Category>> = categories(context)

        /**
         * The password list: a header row with the filter's name, then the entries that are not
         * archived, lie in the category (-1 all, 0 none) and whose title or first field contains
         * the search term, in the chosen sort order.
         */
        @JvmStatic
        fun passwords(context: Context, categoryId: Int, filter: String): Observable<ArrayList<PasswordListItem>> =
            Observable.fromCallable {
                val result = ArrayList<PasswordListItem>()
                val categoryList = App.getInstance().categoryList
                val header = when (categoryId) {
                    -1 -> context.getString(R.string.PasswordList_Category_All)
                    0 -> context.getString(R.string.PasswordList_Category_Without)
                    else -> categoryList?.findById(categoryId)?.name ?: ""
                }
                result.add(PasswordListItem(-2, header, "", ArrayList(), true, false))
                val entries = App.getInstance().entryList
                if (entries != null) {
                    val term = filter.trim().lowercase()
                    for (entry in entries.getSortedEntries(PasswordEntry.comparatorFor(AppSettings.getSortAlgorithm(context)))) {
                        if (entry.archived) continue
                        if (categoryId == 0 && entry.history.getCount() != 0) continue
                        if (categoryId > 0 && !entry.history.contains(categoryId)) continue
                        if (term.isNotEmpty() && !entry.getTitle().lowercase().contains(term) &&
                            !entry.getDisplayName().lowercase().contains(term)) continue
                        val colors = ArrayList<Int>()
                        for (cat in entry.history.items) {
                            val color = categoryList?.findById(cat.id)?.helper?.color ?: 0
                            if (color != 0) colors.add(color)
                        }
                        result.add(PasswordListItem(entry.entryId, entry.getTitle(), entry.getDisplayName(),
                            colors, false, entry.favorite))
                    }
                }
                result
            }

        /**
         * The notes tab: each entry that is not archived, with its title and first field, whose
         * title or first field contains the search term.
         */
        @JvmStatic
        fun getNotes(context: Context, filter: String): Observable<List<NoteItem>> = Observable.fromCallable {
            val result = ArrayList<NoteItem>()
            val term = filter.trim().lowercase()
            val entries = App.getInstance().entryList
            if (entries != null) {
                for (entry in entries.getSortedEntries(PasswordEntry.comparatorFor(AppSettings.getSortAlgorithm(context)))) {
                    if (entry.archived) continue
                    if (term.isNotEmpty() && !entry.getTitle().lowercase().contains(term) &&
                        !entry.getDisplayName().lowercase().contains(term)) continue
                    result.add(NoteItem(entry.entryId, entry.getTitle(), entry.getDisplayName()))
                }
            }
            result as List<NoteItem>
        }
    }
}
