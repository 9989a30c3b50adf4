/*
 * Represents one row of the Categories table and keeps its attributes in a CategoryAttributes
 * helper. The constructor sets the id and the name, and queries the table for the name only when
 * loading is requested and the given name is empty. save() updates an existing row, or inserts a
 * new row and adopts the returned id, then saves the helper under that id. deleteCategory removes
 * the row, the helper's data and the PwCatRelations rows for the id. An id of -1 marks a category
 * that has not been stored.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log

class StoredCategory : NamedItem {
    private var categoryId = -1

    var helper: CategoryAttributes? = null

    val id: Int
        get() = categoryId

    constructor(
        id: Int, initialName: String?, loadName: Boolean, dbHelper: DatabaseHelper?, context: Context?
    ) {
        this.categoryId = id

        // With loadName false or a negative id, no query runs, and a non-empty name is kept as
        // given.
        if (loadName && (categoryId > -1)) {
            if ((initialName == null) || initialName.isEmpty()) {
                var cursor: Cursor? = null
                try {
                    cursor = dbHelper?.getDatabase()
                        ?.rawQuery("SELECT Name FROM Categories WHERE ID=? LIMIT 1", arrayOf(categoryId.toString()))
                    if (cursor != null && cursor.moveToFirst()) {
                        this.name = cursor.getString(cursor.getColumnIndexOrThrow("Name"))
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close()
                    }
                }
            } else {
                this.name = initialName
            }
        } else if (!initialName.isNullOrEmpty()) {
            this.name = initialName
        }

        // The helper is created for every instance, including unsaved ones whose id is -1.
        helper = CategoryAttributes(categoryId, dbHelper, context)
    }

    fun deleteCategory(dbHelper: DatabaseHelper?): Int {
        if ((categoryId > -1) && (dbHelper != null)) {
            var writableDb = dbHelper.getDatabase()
            writableDb?.delete("Categories", "ID=?", arrayOf(categoryId.toString()))
            helper?.delete(dbHelper)
            try {
                writableDb = dbHelper.getDatabase()
                writableDb?.delete("PwCatRelations", "CategoryID=?", arrayOf(categoryId.toString()))
            } catch (e: Exception) {
                // ignore
            }
            // Returns 0 once the deletes have run. Errors from the relations delete are swallowed,
            // while errors from the first two deletes propagate to the caller.
            return 0
        }
        return -1
    }

    fun save(dbHelper: DatabaseHelper?, context: Context?): Int {
        if (dbHelper == null) {
            return -1
        }

        val values = ContentValues()
        try {
            // The stored name is trimmed, but the in-memory name keeps its surrounding spaces.
            values.put("Name", this.name.trim())

            if (categoryId > -1) {
                var writableDb = dbHelper.getDatabase()
                writableDb?.update("Categories", values, "ID=?", arrayOf(categoryId.toString()))
                helper?.setCategoryId(categoryId)
                helper?.save(dbHelper, context)
            } else {
                var writableDb = dbHelper.getDatabase()
                val newId = writableDb?.insert("Categories", null, values)
                // If getDatabase returns null, the id falls back to -1 and the helper is then
                // saved under -1.
                this.categoryId = newId?.toInt() ?: -1
                helper?.setCategoryId(categoryId)
                helper?.save(dbHelper, context)
            }

            return categoryId
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e))
            }
            return -1
        }

    }
}
