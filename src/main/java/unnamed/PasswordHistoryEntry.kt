/*
 * Represents one past value of an entry element as a row of the PasswordHistory table. A historyId
 * of -1 marks a record that is not stored yet: save inserts it and keeps the new row id, or
 * updates the existing row, and delete acts only on stored records. Timestamps are held as a
 * Calendar and written and parsed as "yyyy-MM-dd HH:mm:ss" text.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class PasswordHistoryEntry : DbRecord, Serializable {
    var historyId = -1
    var entryId = -1
    var elementId = -1
    var elementValueId = -1
    var value = ""
    var timestamp: Calendar = Calendar.getInstance()

    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    constructor() {
    }

    constructor(historyId: Int) {
        this.historyId = historyId
    }

    constructor(historyId: Int, elementValueId: Int, elementId: Int, entryId: Int, value: String, timestamp: String) {
        this.historyId = historyId
        this.elementValueId = elementValueId
        this.elementId = elementId
        this.entryId = entryId
        this.value = value
        try {
            val d = dateFormat.parse(timestamp)
            this.timestamp.time = d
        } catch (pe: ParseException) {
            pe.printStackTrace()
            // A timestamp that cannot be parsed falls back to epoch zero, which makes the entry
            // the oldest one in compareTo.
            this.timestamp.timeInMillis = 0
        }
    }

    fun delete(db: DatabaseHelper?) {
        if (db != null) {
            if (this.historyId > -1) {
                val dbInstance = db.database
                if (dbInstance != null) {
                    dbInstance.delete("PasswordHistory", "ID=?", arrayOf(this.historyId.toString()))
                }
            }
        }
    }

    override fun compareTo(other: Any?): Int {
        // Orders newest first: an entry with an earlier timestamp returns 1, so sorting places it
        // after later ones; equal timestamps give 0.
        return if (timestamp == (other as PasswordHistoryEntry).timestamp) 0 else if (timestamp.before(other.timestamp)) 1 else -1
    }

    fun isLatestValue(db: DatabaseHelper?): Boolean {
        var result = false
        var c: Cursor? = null

        if (db?.database == null) {
            return false
        }

        try {
            // Reads only the newest stored value for this element value, so the result is true
            // when this entry matches the last saved value; no row or no database gives false.
            c = db?.database?.rawQuery("SELECT Value FROM PasswordHistory WHERE ElementValueID=? ORDER BY Timestamp DESC LIMIT 1", arrayOf(this.elementValueId.toString()))
            if (c != null) {
                if (c.moveToFirst()) {
                    val value = c.getString(c.getColumnIndexOrThrow("Value"))
                    result = value == this.value
                }
            }
        } finally {
            c?.close()
        }

        return result
    }

    override fun getId(): Int {
        return historyId
    }

    fun save(db: DatabaseHelper?, ctx: Context?) {
        if (db == null) {
            return
        }
        val cval = ContentValues()

        try {
            cval.put("ElementID", elementId)
            cval.put("ElementValueID", elementValueId)
            cval.put("EntryID", entryId)
            // Each save stamps the record with the current time and writes that time back into
            // timestamp, replacing any parsed value.
            cval.put("Timestamp", dateFormat.format(Calendar.getInstance().also { timestamp = it }.time))
            cval.put("Value", value)

            if (this.historyId > -1) {
                db.database?.update("PasswordHistory", cval, "ID=?", arrayOf(this.historyId.toString()))
            } else {
                // A null database leaves historyId at -1, so a later save attempts the insert
                // again.
                this.historyId = db.database?.insert("PasswordHistory", null, cval)?.toInt() ?: -1
            }
        } catch (e: Exception) {
            // Failures are not rethrown; they are logged only when AppSettings.isUnsupported() is
            // true.
            if (AppSettings.isUnsupported()) {
                DebugLog.log(ctx, Log.getStackTraceString(e))
            }
        }
    }
}
