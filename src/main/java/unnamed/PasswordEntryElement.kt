/*
 * Maps one row of the PasswordEntryElement table onto an object that can be loaded, counted, saved
 * and deleted through a DatabaseHelper; the element's position is kept apart in
 * PwEntryElementOrder. One constructor loads the row by ID, and the other reads the row a cursor
 * already points at. Both then look up OrderID and leave order at -1 when no order row exists.
 * saveElement writes the flags as 0/1 integers and then updates or inserts the order row. delete
 * removes the element row together with its content, order and history rows.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log

class PasswordEntryElement : NamedItem {

    /**
     * -1 marks an element with no stored row; saveElement replaces it with the new row ID.
     */
    var id = -1
    /**
     * Stays -1 when PwEntryElementOrder has no row for this id; compareTo sorts by this value.
     */
    var order = -1
    /**
     * The four flags map to integer columns, where 1 means true.
     */
    var isShowOnNewEntry = false
    var isHandleAsPasswordField = false
    var isHandleAsWebsite       = false
    var isListInNotification    = false

    /**
     * A negative id or a null helper skips both queries and leaves every field at its default. If
     * no element row matches, the fields keep their defaults, but order is still looked up.
     */
    constructor(
            id: Int,
            helper: DatabaseHelper?): super() {
        this.id = id
        if (this.id > -1) {
            if (helper != null) {
                var c: Cursor? = null
                try {
                    c = helper.database?.rawQuery("SELECT Name, ShowOnNewEntry, HandleAsPasswordField, HandleAsWebsite, ListInNotification"
                            + " FROM PasswordEntryElement WHERE ID=? LIMIT 1",
                            arrayOf(this.id.toString()))
                    if (c != null) {
                        if (c.moveToFirst()) {
                            this.name                   = c.getString(c.getColumnIndexOrThrow("Name"))
                            // Any stored value other than 1 reads as false.
                            this.isShowOnNewEntry         = (c.getInt(c.getColumnIndexOrThrow("ShowOnNewEntry")) == 1)
                            this.isHandleAsPasswordField  = (c.getInt(c.getColumnIndexOrThrow("HandleAsPasswordField")) == 1)
                            this.isHandleAsWebsite        = (c.getInt(c.getColumnIndexOrThrow("HandleAsWebsite")) == 1)
                            this.isListInNotification     = (c.getInt(c.getColumnIndexOrThrow("ListInNotification")) == 1)
                        }
                    }
                } finally {
                    c?.close()
                }
                if (this.id > -1) {
                    var c1: Cursor? = null
                    try {
                        c1 = helper.database?.rawQuery("SELECT OrderID FROM PwEntryElementOrder WHERE EntryID=? LIMIT 1",
                                arrayOf(this.id.toString()))
                        // An empty result or a null database gives -1; LIMIT 1 takes the first
                        // matching order row.
                        this.order = if (c1 != null && c1.moveToFirst()) {
                            c1.getInt(c1.getColumnIndexOrThrow("OrderID"))
                        } else -1
                    } finally { c1?.close() }
                }
            }
        }
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move it there first; this
     * constructor does not close the cursor. A null cursor leaves all defaults. Without a helper,
     * order stays -1.
     */
    constructor(
            c: net.sqlcipher.Cursor?,
            helper: DatabaseHelper?): super() {
        if (c != null) {
            this.id = c.getInt(c.getColumnIndexOrThrow("ID"))
            this.name = c.getString(c.getColumnIndexOrThrow("Name"))
            this.isShowOnNewEntry = (c.getInt(c.getColumnIndexOrThrow("ShowOnNewEntry")) == 1)
            this.isHandleAsPasswordField = (c.getInt(c.getColumnIndexOrThrow("HandleAsPasswordField")) == 1)
            this.isHandleAsWebsite = (c.getInt(c.getColumnIndexOrThrow("HandleAsWebsite")) == 1)
            this.isListInNotification = (c.getInt(c.getColumnIndexOrThrow("ListInNotification")) == 1)
            if (this.id > -1) {
                var c2: Cursor? = null
                try {
                    if (helper != null) {
                        c2 = helper.database?.rawQuery("SELECT OrderID FROM PwEntryElementOrder WHERE EntryID=? LIMIT 1",
                            arrayOf(this.id.toString()))
                    }
                    this.order = if (c2 != null && c2.moveToFirst()) {
                        c2.getInt(c2.getColumnIndexOrThrow("OrderID"))
                    } else -1
                } finally { c2?.close() }
            }
        }
    }

    /**
     * The element row is deleted first, and that delete is not caught. The content, order and
     * history deletes each sit in their own try, so one failure is logged only when
     * AppSettings.Accessors.isUnsupported() is true, and the remaining deletes still run.
     */
    fun delete(helper: DatabaseHelper?, context: Context?) {
        if (this.id > -1) {
            if (helper != null) {
                helper.database?.delete("PasswordEntryElement", "ID=?", arrayOf(this.id.toString()))
                try { helper.database?.delete("PwEntryElementContent", "ElementID=?", arrayOf(this.id.toString())) } catch (e: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) { DebugLog.log(context, Log.getStackTraceString(e)) }
                }
                try { helper.database?.delete("PwEntryElementOrder", "EntryID=?", arrayOf(this.id.toString())) } catch (e: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) { DebugLog.log(context, Log.getStackTraceString(e)) }
                }
                try { helper.database?.delete("PasswordHistory", "ElementID=?", arrayOf(this.id.toString())) } catch (e: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) { DebugLog.log(context, Log.getStackTraceString(e)) }
                }
            }
        }
    }

    // orders elements by their order value; anything else sorts after them
    override operator fun compareTo(other: Any?): Int {
        // Example: orders 2 and 5 give -1 from the first and 1 from the second, and equal orders
        // give 0. Against null or any other type the result is always 1.
        val b = (other is PasswordEntryElement && this.order == other.order)
        return if (b) 0 else (if (other is PasswordEntryElement && this.order < other.order) -1 else 1)
    }

    /**
     * Counts PwEntryElementContent rows whose ElementID is this id. A null helper, a null database
     * or an empty result returns 0.
     */
    fun getContentCount(helper: DatabaseHelper?): Int {
        var contentCount = 0
        if (helper != null) {
            var cursor: Cursor? = null
            try {
                cursor = helper.database?.rawQuery(
                            "SELECT COUNT(ID) FROM PwEntryElementContent WHERE ElementID=?",
                            arrayOf(this.id.toString())
                )
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        contentCount = cursor.getInt(0)
                    }
                }
            } finally {
                cursor?.close()
            }
        }
        return contentCount
    }

    /**
     * Calls saveElement without forceInsert, so an element that has an id updates its existing
     * row.
     */
    fun save(helper: DatabaseHelper?, context: Context?): Int = saveElement(helper, context)

    /**
     * Java callers also get a two-argument overload with forceInsert false. Returns 0 on success
     * and -1 on a null helper, a failed insert or any exception.
     */
    @JvmOverloads
    fun saveElement(
            helper: DatabaseHelper?,
            context: Context?,
            forceInsert: Boolean = false): Int {

        if (helper == null) {
            return -1
        }

        val cvValues = ContentValues()
        try {

            // Only the stored copy is trimmed; the in-memory name keeps its whitespace.
            cvValues.put("Name", this.name.trim())
            // Booleans are stored as 1/0, which matches how both constructors read them back with
            // == 1.
            if(this.isShowOnNewEntry)         cvValues.put("ShowOnNewEntry", 1)           else cvValues.put("ShowOnNewEntry", 0)
            if(this.isHandleAsPasswordField)  cvValues.put("HandleAsPasswordField", 1)    else cvValues.put("HandleAsPasswordField", 0)
            if(this.isHandleAsWebsite)        cvValues.put("HandleAsWebsite", 1)          else cvValues.put("HandleAsWebsite", 0)
            if(this.isListInNotification)     cvValues.put("ListInNotification", 1)       else cvValues.put("ListInNotification", 0)

            // forceInsert writes a new row even when an ID exists, and this.id becomes replace's
            // new row ID, or -1 on failure or a null database, which writes no order row.
            if (this.id > -1 && !forceInsert) {
                // update existing entry
                helper.database?.update("PasswordEntryElement", cvValues,
                    "ID=?", arrayOf(this.id.toString()))
            } else {
                // add new entry
                this.id = helper.database?.replace("PasswordEntryElement", null, cvValues)?.toInt() ?: -1
                if (this.id == -1) return -1
            }

            // check if an order entry exists already, and update it if necessary
            var cc: Cursor? = null
            // The order row is keyed by EntryID; this lookup decides whether to update that row or
            // insert a new one.
            try {
                cc = helper.database?.rawQuery(
                        "SELECT ID, OrderID FROM PwEntryElementOrder WHERE EntryID=? LIMIT 1",
                        arrayOf(this.id.toString())
                )
                if (cc != null) {
                    if (cc.moveToFirst()) {
                        val existingOrder = cc.getInt(cc.getColumnIndexOrThrow("OrderID"))
                        // A write happens only when the order changed. Example: a stored 3 and
                        // this.order 3 write nothing, while this.order 4 updates OrderID to 4. An
                        // order of -1 is stored as -1.
                        if (existingOrder != this.order) {
                            val valuesO = ContentValues()
                            valuesO.put("EntryID", this.id)
                            valuesO.put("OrderID", this.order)
                            helper.database?.update("PwEntryElementOrder", valuesO,
                                "EntryID=?", arrayOf(this.id.toString()))
                        }
                    } else {
                        val values = ContentValues()
                        values.put("OrderID", this.order)
                        values.put("EntryID", this.id)
                        helper.database?.insert("PwEntryElementOrder", null, values)
                    }
                } else {
                    val values = ContentValues()
                    values.put("OrderID", this.order)
                    values.put("EntryID", this.id)
                    helper.database?.insert("PwEntryElementOrder", null, values)
                }
            } finally {
                cc?.close()
            }
            return 0
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) { DebugLog.log(context, Log.getStackTraceString(e)) }
        }
        return -1
    }
}
