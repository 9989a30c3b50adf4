/*
 * Reads a category's colour in the constructor and writes or removes its CategoriesColors row. An
 * id of -1 or lower skips the lookup and makes save do nothing. A new category therefore gets its
 * colour stored only after setCategoryId gives it a real id.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log

/**
 * The colour of a category (CategoriesColors row); 0 means no colour.
 */
class CategoryAttributes(private var categoryId: Int, dbHelper: DatabaseHelper?, context: Context?) {
    var color = 0

    init {
        if (categoryId > -1) {
            var cursor: Cursor? = null
            try {
                cursor = dbHelper?.database?.rawQuery("SELECT Color FROM CategoriesColors WHERE Category=? LIMIT 1", arrayOf(categoryId.toString()))
                // With no row, color stays 0.
                if (cursor != null && cursor.moveToFirst()) color = cursor.getInt(cursor.getColumnIndexOrThrow("Color"))
            } catch (e: Exception) {
                if (AppSettings.isUnsupported()) DebugLog.log(context, Log.getStackTraceString(e))
            } finally {
                cursor?.close()
            }
        }
    }

    fun setCategoryId(categoryId: Int) {
        this.categoryId = categoryId
    }

    fun save(dbHelper: DatabaseHelper?, context: Context?) {
        if (categoryId <= -1) return
        val values = ContentValues()
        values.put("Category", categoryId)
        values.put("Color", color)
        // With a null helper or database, nothing is written and no error is raised.
        dbHelper?.database?.replace("CategoriesColors", null, values)
    }

    fun delete(dbHelper: DatabaseHelper?) {
        // Unlike save, this does not check categoryId before running.
        dbHelper?.database?.delete("CategoriesColors", "Category=?", arrayOf(categoryId.toString()))
    }
}
