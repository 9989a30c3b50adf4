/*
 * Holds one file attached to an entry and moves it to and from the Attachments table through a
 * DatabaseHelper. An id of -1 marks a record with no row. Delete and load act only on stored ids,
 * and saving adopts the id the database returns. Bytes load lazily through getOrLoadData, and a
 * save drops bytes it loaded only to write them. Caught errors are logged only when
 * AppSettings.isUnsupported() is true.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log

import java.io.Serializable

class Attachment : DbRecord, Serializable {

    constructor(id: Int) {
        attachmentId = id
    }

    constructor(id: Int, filename: String, mime: String, timestamp: Long, entryId: Int) {
        attachmentId = id
        this.entryId = entryId
        this.filename = filename
        this.mime = mime
        this.timestamp = timestamp
    }

    /**
     * Is -1 until a row exists. saveToDatabase also resets it to -1 when the write fails or no
     * database is open.
     */
    var attachmentId = -1

    override fun getId(): Int = attachmentId
    var entryId = -1
    var filename: String? = null
    var mime: String? = null
    var data: ByteArray? = null
    var timestamp: Long = 0
    var size: Long = 0
    var flagged: Boolean = false

    fun deleteFromDatabase(database: DatabaseHelper?) {
        if(attachmentId > -1 && database != null) {
            database.database?.delete("Attachments", "ID=?", arrayOf(attachmentId.toString()))
        }
    }

    fun loadFromDatabase(database: DatabaseHelper?, context: Context) {
        var c: Cursor? = null
        try {
            val db = database?.database ?: return
            // Reads only the bytes, MIME type and file name. When no row matches, the fields keep
            // their current values.
            c = db.rawQuery("SELECT Attachment, Mime, Filename FROM Attachments WHERE ID=? LIMIT 1", arrayOf(attachmentId.toString()))
            if (c != null) {
                if (c.moveToFirst()) {
                    data = c.getBlob(c.getColumnIndexOrThrow("Attachment"))
                    filename = c.getString(c.getColumnIndexOrThrow("Filename"))
                    mime = c.getString(c.getColumnIndexOrThrow("Mime"))
                }
            }
        } catch (ex: Exception) {
            if (AppSettings.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(ex))
            }
        } finally {
            // Closing in finally releases the cursor whether the read succeeds or throws.
            c?.close()
        }
    }

    fun clearData() {
        data = null
    }

    fun getOrLoadData(database: DatabaseHelper?, context: Context): ByteArray? {
        if (data == null && database != null && attachmentId > -1) {
            loadFromDatabase(database, context)
        }
        return data
    }

    fun saveToDatabase(database: DatabaseHelper?, context: Context) {
        if (database == null) return
        val values = ContentValues()
        // Captured before getOrLoadData, because that call may fill data during the save.
        val isLoaded: Boolean = data != null
        try {
            if (attachmentId > -1) {
                values.put("ID", attachmentId)
            }
            values.put("EntryID", entryId)
            // Loads the bytes if needed, because replace rewrites the whole row and would
            // otherwise store a null attachment; without bytes nothing is written.
            values.put("Attachment", getOrLoadData(database, context) ?: return)
            values.put("Mime", mime)
            values.put("Filename", filename)

            // A known id goes through replace, which keeps the row's ID. A new record is inserted
            // and the database picks the ID.
            val id =
                if (attachmentId > -1) {
                    database.database?.replace("Attachments", null, values)
                } else {
                    database.database?.insert("Attachments", null, values)
                }

            attachmentId = id?.toInt() ?: -1

            // only keep the data in memory if it was loaded before saving
            if (!isLoaded) {
                clearData()
            }
        } catch (ex: Exception) {
            if (AppSettings.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(ex))
            }
        }
    }
}
