/*
 * Stores one image and its thumbnail as byte arrays in the Images table, and loads each blob only
 * on first access. getImage and getThumbnail call loadImage or loadThumbnail only when the cached
 * bytes are null and the record has an ID above -1. save writes both blobs and the EntryID, uses
 * replace when an ID exists and insert otherwise, then keeps the row ID it gets back. Errors from
 * queries and writes are caught, and they are logged only when the AppSettings check passes.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log
import java.io.Serializable

class ImageRecord(var id: Int) : NamedItem(), Serializable  {
    var imageBytes: ByteArray? = null
    var thumbnailBytes: ByteArray? = null
    var modified = false
    /**
     * Stays -1 unless set by the secondary constructor or directly, and save writes it as EntryID
     * either way.
     */
    var entryId = -1

    constructor(id: Int, entryId: Int) : this(id) {
        this.entryId = entryId
    }

    fun delete(databaseHelper: DatabaseHelper?)
    {
        // An id of -1 or lower means the row was never stored, so there is nothing to delete.
        if (id <= -1 || databaseHelper == null)
            return

        val dB = databaseHelper.database
        if (dB != null) {
            dB.delete(
                "Images", "ID=?",
                arrayOf(id.toString())
            )
        }
    }

    fun getImage(
        databaseHelper: DatabaseHelper?,
        context: Context?
    ): ByteArray? {
        if (imageBytes == null && databaseHelper != null && id > -1) {
            loadImage(databaseHelper, context)
        }
        return imageBytes
    }

    fun getThumbnail(
        databaseHelper: DatabaseHelper?,
        context: Context?
    ): ByteArray? {
        if (thumbnailBytes == null && databaseHelper != null && id > -1) {
            loadThumbnail(databaseHelper, context)
        }
        return thumbnailBytes
    }

    fun loadImage(
        databaseHelper: DatabaseHelper?,
        context: Context?
    ) {
        var cursor: Cursor? = null
        try {
            // A null helper or database ends the load and leaves the cached bytes as they were.
            val db = databaseHelper?.database ?: return
            cursor = db.rawQuery(
                "SELECT Image FROM Images WHERE ID=? LIMIT 1",
                arrayOf(id.toString())
            )

            // quit if no image was found with the given ID
            if (cursor == null || !cursor.moveToFirst()) return

            imageBytes = cursor.getBlob(
                cursor.getColumnIndexOrThrow("Image")
            )
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(
                    context,
                    Log.getStackTraceString(e)
                )
            }
        } finally {
            cursor?.close()
        }
    }

    fun loadThumbnail(
        databaseHelper: DatabaseHelper?,
        context: Context?
    ) {
        var cursor: Cursor? = null
        try {
            val db = databaseHelper?.database ?: return
            cursor = db.rawQuery(
                "SELECT Thumbnail FROM Images WHERE ID=? LIMIT 1",
                arrayOf(id.toString())
            )

            // quit if no thumbnail was found with the given ID
            if (cursor == null || !cursor.moveToFirst()) return

            thumbnailBytes = cursor.getBlob(
                cursor.getColumnIndexOrThrow("Thumbnail")
            )
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(
                    context,
                    Log.getStackTraceString(e)
                )
            }
        } finally {
            cursor?.close()
        }
    }

    fun save(databaseHelper: DatabaseHelper?, context: Context?) {
        if (databaseHelper == null)
        {
            return
        }
        var cv = ContentValues()

        // remember which data was loaded before saving, so lazily loaded data is released again
        var hasThumbnail: Boolean = thumbnailBytes != null
        var hasImage: Boolean = imageBytes != null

        try {
            if (id > -1) {
                cv.put("ID", id)
            }
            cv.put("EntryID", entryId)
            // These getters may query the database to fill the cache, which is why hasThumbnail
            // and hasImage were read first.
            cv.put("Thumbnail", getThumbnail(databaseHelper, context))
            cv.put("Image", getImage(databaseHelper, context))

            if (id > -1) {
                var resultId =
                    databaseHelper.database?.replace(
                        "Images",
                        null,
                        cv
                    )
                // replace returns the row ID, or -1 on failure, and a null database also gives -1,
                // so a failed write marks the record as unsaved; a returned row ID of 42 sets id
                // to 42.
                id = resultId?.toInt() ?: -1
            } else {
                var resultId =
                    databaseHelper.database?.insert(
                        "Images",
                        null,
                        cv
                    )
                // Without an ID column in the values, the database picks the row ID that insert
                // returns.
                id = resultId?.toInt() ?: -1
            }

            // Drops the bytes that were loaded only for this write, so save does not leave them
            // cached; an exception skips this step.
            if (!hasThumbnail) thumbnailBytes = null
            if (!hasImage) imageBytes = null
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(
                    context,
                    Log.getStackTraceString(e)
                )
            }
        }
    }
}
