package unnamed

import android.content.Context
import android.database.Cursor
import java.io.Serializable

/**
 * The images of an entry (Images rows). Image and thumbnail bytes load lazily.
 */
class ImageStore : Serializable {
    val items = ArrayList<ImageRecord>()
    private val removed = ArrayList<ImageRecord>()
    private var entryId = -1

    fun loadFromDatabase(entryId: Int, context: Context?, dbHelper: DatabaseHelper?) {
        this.entryId = entryId
        items.clear()
        removed.clear()
        var cursor: Cursor? = null
        try {
            cursor = dbHelper?.database?.rawQuery("SELECT ID FROM Images WHERE EntryID=?", arrayOf(entryId.toString()))
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The image views read thumbnailBytes directly, so thumbnails load with the list.
                    items.add(ImageRecord(cursor.getInt(cursor.getColumnIndexOrThrow("ID")), entryId).also { it.loadThumbnail(dbHelper, context) })
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }
    }

    fun setEntryId(entryId: Int) {
        this.entryId = entryId
    }

    fun count(): Int = items.size

    fun findById(id: Int): ImageRecord? = items.firstOrNull { it.id == id }

    fun add(image: ImageRecord) {
        items.add(image)
    }

    fun deleteImage(id: Int) {
        items.filter { it.id == id }.forEach {
            items.remove(it)
            removed.add(it)
        }
    }

    fun hasChanges(): Boolean = removed.isNotEmpty() || items.any { it.id <= -1 || it.modified }

    /**
     * Deletes removed images and writes new or changed ones; ids below 0 mark images not stored
     * yet.
     */
    fun saveToDatabase(dbHelper: DatabaseHelper?, context: Context?) {
        if (dbHelper == null) return
        for (image in removed) image.delete(dbHelper)
        removed.clear()
        for (image in items) {
            image.entryId = entryId
            if (image.id <= -1 || image.modified) {
                image.save(dbHelper, context)
                image.modified = false
            }
        }
    }
}
