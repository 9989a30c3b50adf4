/*
 * Tracks an entry's category links. loadFromDatabase reads them, add and remove edit the list,
 * hasChanges compares the current ids with those last loaded or saved, and saveToDatabase writes
 * them back. count follows the list size after each of these calls. setCount sets it alone, for a
 * copy that carries no items.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.io.Serializable

/**
 * The categories an entry belongs to (its PwCatRelations rows). A copy made with setCount carries
 * only the number of categories.
 */
class EntryCollection : Serializable {
    val items = ArrayList<StoredCategory>()
    private var entryId = -1
    private var count = 0
    private var loadedIds = listOf<Int>()

    fun loadFromDatabase(entryId: Int, context: Context?, dbHelper: DatabaseHelper?) {
        this.entryId = entryId
        items.clear()
        var cursor: Cursor? = null
        try {
            cursor = dbHelper?.database?.rawQuery("SELECT CategoryID FROM PwCatRelations WHERE EntryID=?", arrayOf(entryId.toString()))
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each link becomes a StoredCategory built from the id alone.
                    items.add(StoredCategory(cursor.getInt(cursor.getColumnIndexOrThrow("CategoryID")), null, true, dbHelper, context))
                } while (cursor.moveToNext())
            }
        } finally {
            // There is no catch here: a failing query throws to the caller after the cursor is
            // closed.
            cursor?.close()
        }
        // The ids are snapshotted in read order. hasChanges compares in order, so the same set in
        // another order counts as a change.
        loadedIds = items.map { it.id }
        count = items.size
    }

    /**
     * Rewrites the entry's links to match the list.
     */
    fun saveToDatabase(dbHelper: DatabaseHelper?) {
        val db = dbHelper?.database ?: return
        // All old links are deleted first, then one row is inserted per item, so removed
        // categories disappear. entryId must be set before this call.
        db.delete("PwCatRelations", "EntryID=?", arrayOf(entryId.toString()))
        for (category in items) {
            val values = ContentValues()
            values.put("EntryID", entryId)
            values.put("CategoryID", category.id)
            db.insert("PwCatRelations", null, values)
        }
        loadedIds = items.map { it.id }
        count = items.size
    }

    fun setEntryId(entryId: Int) {
        this.entryId = entryId
    }

    fun getCount(): Int = count

    fun setCount(count: Int) {
        this.count = count
    }

    fun hasChanges(): Boolean = items.map { it.id } != loadedIds

    fun contains(categoryId: Int): Boolean = items.any { it.id == categoryId }

    fun add(category: StoredCategory?) {
        // A null category, or one whose id is already in the list, is ignored.
        if (category != null && !contains(category.id)) {
            items.add(category)
            count = items.size
        }
    }

    fun remove(categoryId: Int) {
        items.removeAll { it.id == categoryId }
        count = items.size
    }
}
