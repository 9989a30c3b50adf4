/*
 * Keeps an in-memory list of PasswordEntry objects and offers sorting, counting, lookup, removal
 * and duplication over it. loadEntries replaces the list with one entry per row of a query joining
 * passwords with their update, archive and favorite records. Most methods read or change only this
 * list; duplicateEntry also loads a stored entry with its child records, saves a copy through
 * DatabaseHelper inside a transaction and appends the copy only when the save succeeds.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.util.Log

import com.obteren.passwordsafe.huawei.R

class PasswordEntryList {
    val entries: ArrayList<PasswordEntry> = ArrayList()

    val size: Int
        get() = entries.size

    /**
     * Sorting makes a sorted copy rather than reordering entries in place.
     */
    fun getSortedEntries(sortAlgorithm: Comparator<PasswordEntry> = PasswordEntry.comparatorFor(0)): List<PasswordEntry> {
        // Uses comparatorFor(0) when no comparator is given; sortedWith keeps equal entries in
        // their list order.
        return this.entries.sortedWith(sortAlgorithm)
    }

    fun addEntry(passwordEntry: PasswordEntry?) {
        // Null is ignored, and no check stops the same entry or id being added twice.
        if (passwordEntry == null) return

        entries.add(passwordEntry)
    }

    /**
     * Archived entries are never counted. A filter of -1 counts all other entries, 0 counts those
     * with no category, and a positive value counts those whose categories contain
     * it. Other negative values count nothing.
     */
    fun countByFilter(passwordCategoryFilter: Int): Int {
        var count = 0
        for (passwordEntry in entries) {
            if (passwordEntry.archived) continue
            var validByFilter = passwordCategoryFilter == -1
            if (passwordCategoryFilter == 0 && passwordEntry.history.getCount() == 0) validByFilter = true
            if (passwordCategoryFilter > 0 && passwordEntry.history.contains(passwordCategoryFilter)) validByFilter = true
            if (validByFilter) count++
        }
        return count
    }

    fun findById(id: Int?): PasswordEntry? {
        if (id != null) {
            // If several entries share an id, the first in list order is returned.
            return this.entries.firstOrNull { passwordEntry -> passwordEntry.entryId == id }
        } else {
            return null
        }
    }

    /**
     * Returns the copy's new entry id, or -1 when context is null, the save reports -1, or any
     * step throws.
     */
    fun duplicateEntry(id: Int, context: Context?): Int {
        if (context == null) return -1
        val dbHelper = DatabaseHelper.getInstance(context)
        try {
            val entry = PasswordEntry(id, null, null, null, null, context, true, dbHelper)
            // The loaded copy must stop carrying the source entry's id before it is saved.
            entry.entryId = -1
            // The title becomes the trimmed original title inserted into the localized copy-of
            // format string.
            entry.setTitle(String.format(context.resources.getString(R.string.PasswordEntry_CopyOf), entry.getTitle().trim()))

            // Copied child records get temporary negative ids
            var tmpId = -1
            for (passwordData in entry.elements.elements) {
                passwordData.id = tmpId--
            }
            // The counter restarts for each child kind, so three elements and two images get -1,
            // -2, -3 and -1, -2.
            tmpId = -1
            for (imageData in entry.images.items) {
                // Image content is loaded before its id is replaced, so the copy carries the
                // data to be saved.
                imageData.loadThumbnail(dbHelper, context)
                imageData.loadImage(dbHelper, context)
                imageData.id = tmpId--
            }
            tmpId = -1
            for (fileData in entry.attachments.items) {
                // As with images, attachment data is loaded before the id changes so the copy
                // holds it when saved.
                fileData.getOrLoadData(dbHelper, context)
                fileData.attachmentId = tmpId--
            }

            // The transaction starts only after all loading; with a null database nothing is
            // begun.
            dbHelper.database?.beginTransaction()

            // When the save returns -1 the transaction is never marked successful, so ending it in
            // finally rolls it back and the list is left unchanged.
            var tmpEntryId = entry.saveToDatabase(dbHelper, context)
            if (tmpEntryId != -1) {
                dbHelper.database?.setTransactionSuccessful()
                addEntry(entry)
                // On success the id is read from the entry after the save rather than taken from
                // the save's return value.
                tmpEntryId = entry.entryId
            }
            return tmpEntryId

        } catch (e: Exception) {
            if (AppSettings.isUnsupported()) DebugLog.log(context, Log.getStackTraceString(e))
            return -1
        } finally {
            // This runs on every path, including exceptions, and also releases the helper; a
            // transaction is ended only if one was begun.
            if (dbHelper.database?.inTransaction() == true) dbHelper.database?.endTransaction()
            // The helper is closed on every path, including early returns from the try block.
            dbHelper.close()
        }
    }

    fun loadEntries(context: Context?, dbHelper: DatabaseHelper?) {
        // Clearing comes first, so a null helper or database leaves the list empty.
        this.entries.clear()
        if (dbHelper?.database == null) {
            return
        }
        val query: String = ("SELECT Passwords.ID AS passwordId, Passwords.Name, Updates.Updated, "
                + "Archive.ID AS archiveId "
                + ", Favorites.ID AS favoriteId "
                + "FROM Passwords LEFT JOIN Updates ON Passwords.ID = Updates.EntryID "
                + "LEFT JOIN Archive ON Archive.EntryID = Passwords.ID "
                + "LEFT JOIN Favorites ON Favorites.EntryID = Passwords.ID")

        var cursor: Cursor? = null
        try {
            cursor = dbHelper?.database?.rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        addEntry(PasswordEntry(
                                cursor.getInt(cursor.getColumnIndexOrThrow("passwordId")),
                                cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("Updated")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("archiveId")) > 0,
                                cursor.getInt(cursor.getColumnIndexOrThrow("favoriteId")) > 0,
                                context,
                                true,
                                dbHelper))
                    } catch (e: Exception) {
                        // A row that fails to build is skipped and the remaining rows are still
                        // loaded.
                        if (AppSettings.isUnsupported()) DebugLog.log(context, Log.getStackTraceString(e))
                    }
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Removes only the first matching entry from memory, reporting whether one was found; the
     * database is not touched.
     */
    fun removeById(id: Int): Boolean {
        for ((i, entry) in this.entries.withIndex()) {
            if (entry.entryId == id) {
                entries.removeAt(i)
                return true
            }
        }

        return false
    }
}
