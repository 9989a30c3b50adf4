/*
 * Holds the password history rows of one entry in memory, read from the PasswordHistory table, and
 * regroups them by element value id. loadHistory replaces the list with the rows for one EntryID;
 * getEntryIds, getEntriesFor and getGroupedEntries then read only that list, not the database.
 * deleteHistory removes rows from the database but leaves the loaded list unchanged.
 */
package unnamed

import unnamed.DatabaseHelper
import android.content.Context
import android.database.Cursor
import android.util.Log

class PasswordHistoryStore
{
    var entries: ArrayList<PasswordHistoryEntry> = ArrayList()

    fun addEntry(entry: PasswordHistoryEntry?) {
        // Null entries are dropped silently, so the list itself never holds null.
        entry?.let { entries.add(it) }
    }

    // Distinct ids in order of first appearance: entries with ids 5, 3, 5 give [5, 3].
    fun getEntryIds(): MutableList<Int?> {
        val result: MutableList<Int?> = ArrayList<Int?>()
        for (entry in entries) {
            if (!result.contains(entry.elementValueId)) {
                result.add(entry.elementValueId)
            }
        }
        return result
    }

    fun getEntriesFor(elementValueId: Int): List<PasswordHistoryEntry?> {
        val result: MutableList<PasswordHistoryEntry?> = ArrayList<PasswordHistoryEntry?>()
        for (entry in entries) {
            if (entry.elementValueId == elementValueId) {
                result.add(entry)
            }
        }
        return result
    }

    // Builds one list per distinct id, in getEntryIds order, by rescanning all entries for each
    // id.
    fun getGroupedEntries(): MutableList<MutableList<PasswordHistoryEntry?>?> {
        val result: MutableList<MutableList<PasswordHistoryEntry?>?> = ArrayList<MutableList<PasswordHistoryEntry?>?>()
        for (id in getEntryIds()) {
            val group: List<PasswordHistoryEntry?> = getEntriesFor(id!!)
            result.add(ArrayList(group))
        }
        return result
    }

    fun loadHistory(
        entryId: Int,
        context: Context,
        dbHelper: DatabaseHelper?
    ) {
        // Cleared before the database check, so a missing helper or database leaves the store
        // empty instead of holding a previous entry's history.
        entries.clear()
        if (dbHelper == null || dbHelper.getDatabase() == null) return
        var results: Cursor? = null
        try {
            val database = dbHelper.getDatabase()
            if (null != database) {
                results = database.rawQuery(
                    "SELECT * FROM PasswordHistory WHERE EntryID=?",
                    arrayOf(entryId.toString())
                )
            }
            if (results != null && results.moveToFirst()) {
                do {
                    // Each row is parsed on its own: a failing row is skipped, logged only when
                    // AppSettings.Accessors.isUnsupported() returns true, and the loop continues.
                    try {
                        val id = results.getInt(results.getColumnIndexOrThrow("ID"))
                        val passwordId = results.getInt(
                            results.getColumnIndexOrThrow("ElementValueID"))
                        val keyId = results.getInt(results.getColumnIndexOrThrow("ElementID"))
                        val entryIdInner = results.getInt(
                            results.getColumnIndexOrThrow("EntryID"))
                        val value = results.getString(results.getColumnIndexOrThrow("Value"))
                        val ts = results.getString(results.getColumnIndexOrThrow("Timestamp"))
                        // Arguments are positional: ElementValueID goes in as passwordId and
                        // ElementID as keyId.
                        val historyEntry = PasswordHistoryEntry(
                            id,
                            passwordId,
                            keyId,
                            entryIdInner,
                            value,
                            ts
                        )
                        addEntry(historyEntry)
                    } catch (e: Exception) {
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(context, Log.getStackTraceString(e))
                        }
                    }
                } while (results.moveToNext())
            }
        } finally {
            // Closes the cursor even when the query or a read throws.
            results?.close()
        }
    }

    fun deleteHistory(entryId: Int, c: DatabaseHelper?) {
        val database = c?.getDatabase()
        database?.delete("PasswordHistory", "EntryID=?", arrayOf(entryId.toString()))
    }
}
