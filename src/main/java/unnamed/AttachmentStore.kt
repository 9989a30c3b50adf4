/*
 * Keeps an entry's attachments in memory between loading and saving. loadFromDatabase lists the
 * rows with their sizes, removeAttachment moves items to a removed list, and saveToDatabase
 * deletes those rows and then writes the items that have no id yet.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import java.io.Serializable

/**
 * The file attachments of an entry (Attachments rows). Their data loads lazily.
 */
class AttachmentStore : Serializable {
    val items = ArrayList<Attachment>()
    private val removed = ArrayList<Attachment>()
    private var entryId = -1

    val count: Int
        get() = items.size

    fun loadFromDatabase(entryId: Int, context: Context?, dbHelper: DatabaseHelper?) {
        this.entryId = entryId
        items.clear()
        removed.clear()
        var cursor: Cursor? = null
        try {
            // Only the byte length of each attachment is queried, not its contents.
            cursor = dbHelper?.database?.rawQuery("SELECT ID, Mime, Filename, length(Attachment) AS Size FROM Attachments WHERE EntryID=?", arrayOf(entryId.toString()))
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    items.add(Attachment(cursor.getInt(cursor.getColumnIndexOrThrow("ID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Filename")) ?: "",
                        cursor.getString(cursor.getColumnIndexOrThrow("Mime")) ?: "", 0, entryId)
                        .also { it.size = cursor.getLong(cursor.getColumnIndexOrThrow("Size")) })
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }
    }

    fun setEntryId(entryId: Int) {
        this.entryId = entryId
    }

    /**
     * Items without a database id, as new ones are, count as changes just as removals do.
     */
    fun hasChanges(): Boolean = removed.isNotEmpty() || items.any { it.attachmentId <= -1 }

    fun removeAttachment(attachmentId: Int) {
        // filter builds a separate list, so items can be removed from the list being searched; an
        // id that is not present changes nothing.
        items.filter { it.attachmentId == attachmentId }.forEach {
            items.remove(it)
            removed.add(it)
        }
    }

    /**
     * Deletes removed attachments and writes new ones.
     */
    fun saveToDatabase(dbHelper: DatabaseHelper?, context: Context?) {
        if (dbHelper == null || context == null) return
        for (attachment in removed) attachment.deleteFromDatabase(dbHelper)
        removed.clear()
        for (attachment in items) {
            // Every item gets the current entry id, so attachments added before the entry was
            // first saved point at the id set through setEntryId.
            attachment.entryId = entryId
            if (attachment.attachmentId <= -1) attachment.saveToDatabase(dbHelper, context)
        }
    }
}
