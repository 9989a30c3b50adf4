/*
 * Keeps an in-memory list of StoredCategory objects read from the Categories table and finds them
 * by id or name. load() clears the list first, so each call replaces the earlier contents. A row
 * that fails to build is skipped. A failed query keeps any rows added before the failure. Lookups
 * search a snapshot copy, not the live list.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.util.Log

class CategoryList {

    private val categories = ArrayList<StoredCategory>()

    val size: Int
        get() = categories.size

    val categoriesCopy: List<StoredCategory>
        get() {
            return categories.toList()
        }

    fun addCategory(category: StoredCategory?) {
        if (category != null) {
            categories.add(category)
        }
    }

    fun findById(i: Int): StoredCategory? {
        // An id of -1 means no category, so it returns null without searching.
        if (i == -1) {
            return null
        }

        val cat = categoriesCopy.firstOrNull { it.id == i }
        return cat
    }

    fun findByName(name: String): StoredCategory? {
        // Both sides are trimmed and compared case-sensitively; when names repeat, the first match
        // wins.
        val cat = categoriesCopy.firstOrNull { it.name.trim() == name.trim() }
        return cat
    }

    fun load(context: Context?, db: DatabaseHelper?) {
        categories.clear()

        var c: Cursor? = null

        try {
            c = db?.getDatabase()?.rawQuery("SELECT ID, Name FROM Categories", null)
            if (c != null && c.moveToFirst()) {
                do {
                    try {
                        // The name from the row is passed in and kept, so no second query runs
                        // unless the stored name is empty.
                        val category = StoredCategory(
                            c.getInt(c.getColumnIndexOrThrow("ID")),
                            c.getString(c.getColumnIndexOrThrow("Name")),
                            true,
                            db,
                            context
                        )
                        addCategory(category)
                    } catch (e: Exception) {
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(context, Log.getStackTraceString(e))
                        }
                        // ignore
                    }
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e))
            }
            // ignore
        } finally {
            // The cursor is closed even when the query or a row throws.
            if (c != null) {
                c.close()
            }
        }
    }

}
