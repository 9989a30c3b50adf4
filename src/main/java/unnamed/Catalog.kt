/*
 * Holds the element definitions read from the PasswordEntryElement table. load fills the list from
 * one query and sorts it, save writes each element back, and the finders search the loaded list in
 * order. The finders only return something after load has run. If the query fails partway, the
 * rows read before the failure stay in the list, unsorted.
 */
package unnamed

import android.content.Context
import android.util.Log

/**
 * The element catalog: every PasswordEntryElement (field definition) of the database, sorted by
 * its order.
 */
class Catalog {
    val elements = ArrayList<PasswordEntryElement>()

    /**
     * Reloads all element definitions; without a database the catalog ends up empty.
     */
    fun load(context: Context?, helper: DatabaseHelper?) {
        elements.clear()
        if (helper?.database == null) return
        var cursor: net.sqlcipher.Cursor? = null
        try {
            cursor = helper.database?.rawQuery("SELECT ID, Name, ShowOnNewEntry, HandleAsPasswordField, HandleAsWebsite, ListInNotification FROM PasswordEntryElement", null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    elements.add(PasswordEntryElement(cursor, helper))
                } while (cursor.moveToNext())
            }
            elements.sort()
        } catch (e: Exception) {
            if (AppSettings.isUnsupported()) DebugLog.log(context, Log.getStackTraceString(e))
        } finally {
            cursor?.close()
        }
    }

    fun save(context: Context?, helper: DatabaseHelper?) {
        for (element in elements) element.saveElement(helper, context)
    }

    fun count(): Int = elements.size

    /**
     * The first match wins, so with a duplicate id or name only the earlier element in sorted
     * order is found. Null when nothing matches.
     */
    fun findById(id: Int): PasswordEntryElement? = elements.firstOrNull { it.id == id }

    fun findByName(name: String?): PasswordEntryElement? = elements.firstOrNull { it.name == name }
}
