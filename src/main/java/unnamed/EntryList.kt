/*
 * Holds the field values (Account objects) of one password entry. loadFromDatabase fills them in
 * OrderID order and keeps a snapshot in backupElements. hasChanges compares the current values
 * against that snapshot. Between loading and saving, the values are searched, scored and
 * reordered. saveAll writes back each visible, non-blank value whose catalog element exists and
 * deletes each stored value that fails those tests. Password-field values also get a history row.
 * The App catalog is looked up for each value to decide whether it counts as a password field, and
 * saveAll does nothing until entryId is above -1.
 */
package unnamed

import unnamed.DatabaseHelper
import android.content.Context
import android.util.Log
import net.sqlcipher.Cursor
import java.io.Serializable

class EntryList : Serializable
{


    // Set by loadFromDatabase or setEntryId; saveAll refuses to run while it is -1 or lower.
    private var entryId : Int = 0

    @JvmField var elements: ArrayList<Account> = ArrayList()
    // Snapshot taken by backupElementsCopy; hasChanges compares elements against it.
    private var backupElements: ArrayList<Account> = ArrayList()

    fun addElement(value: Account?) {
        if (value != null)
            elements.add(value)
    }

    // Only values whose catalog element is a password field get a score. With no catalog, nothing
    // is scored.
    fun computeStrengthScores() {
        val elements = getElements()
        for (i in elements) {
            val manager = App.getInstance().catalog
            var element: PasswordEntryElement? = null
            if (manager != null) element = manager.findById(i.getElementId())
            if (element != null && element.isHandleAsPasswordField)
                i.setScore(PasswordStrengthChecker.getScore(i.getValue()))
        }
    }

    // Only counts and per-position versions are compared, not values. For example, 3 current
    // against 3 backed-up values where index 1 has a different version gives true. An empty list
    // against an empty backup gives false. Any difference in count gives true.
    fun hasChanges(): Boolean {
        val elementsEmpty = elements.isNullOrEmpty()
        if (elementsEmpty && backupElements.size == 0) return false
        if (!elementsEmpty && backupElements.size == 0) return true
        if (elements.size != backupElements.size) return true
        if (elements.size == backupElements.size) {
            var i = 0
            val j = elements.size
            while (i < j) {
                if (backupElements[i].getVersion() != elements[i].getVersion()) return true
                i++
            }
        }
        return false
    }

    // Each item is rebuilt through Account(element); the argument list itself is left unchanged.
    fun copyElements(elements: ArrayList<Account>): ArrayList<Account> {
        val elementsCopy = ArrayList<Account>()
        for (element in elements) {
            elementsCopy.add(Account(element))
        }
        return elementsCopy
    }

    fun containsText(searchItem: String, ignoreCase: Boolean): Boolean {
        // Substring match over every value, regardless of field type or hidden state.
        getElements().forEach { if (it.getValue().contains(searchItem, ignoreCase)) return true }
        return false
    }

    // Unlike containsText, this needs an exact match and only looks at values of password-field
    // elements.
    fun containsSearchItem(searchItem: String): Boolean {
        val manager = App.getInstance().catalog
        var category: PasswordEntryElement?
        for (i in getElements()) {
            category = manager?.findById(i.getElementId())
            if (category != null && category.isHandleAsPasswordField)
                if (i.getValue() == searchItem) return true
        }
        return false
    }

    fun size(): Int { return elements.size }

    fun getElementAt(position: Int): Account? {
        // An out-of-range position gives null instead of throwing.
        return getElements().getOrNull(position)
    }

    fun getElementsForId(id: Int): ArrayList<Account> {
        val elements = ArrayList<Account>()
        for (element in getElements()) {
            if (element.getElementId() == id) elements.add(element)
        }
        return elements
    }

    // With includeDeleted false, a hidden match is skipped and the search goes on to a later value
    // with the same element id.
    fun findByElementId(id: Int, includeDeleted: Boolean): Account? {
        for (element in getElements()) {
            if (element.getElementId() == id) {
                return if (includeDeleted) element
                else if (!element.isHidden()) element else continue
            }
        }
        return null
    }

    // Matches on getId(); a null id returns null without searching.
    fun findByOrder(id: Int?): Account? {
        if (id != null) {
            for (element in getElements()) {
                if (element.getId() != id) continue
                return element
            }
        }
        return null
    }

    // Matches on getOrder() and skips hidden values.
    fun findActiveById(id: Int): Account? {
        for (element in getElements()) {
            if (element.getOrder() == id && !element.isHidden()) return element
        }
        return null
    }

    // Returns 0 for an empty list, so maxOrderId() + 1 gives the first value order 1.
    fun maxOrderId(): Int {
        var id = 0
        for (element in getElements()) {
            if (element.getOrder() > id) id = element.getOrder()
        }
        return id
    }

    fun getElements(): List<Account>  {
        // toList returns a new list holding the same Account objects. Loops can change those
        // objects, but changes to the list itself do not reach elements.
        return elements.toList()
    }

    fun loadFromDatabase(entryId: Int, context: Context?, databaseHelper: DatabaseHelper?)
    {
        // Both lists are cleared first, so a missing database leaves an empty list that still
        // carries the new entryId.
        elements.clear()
        backupElements.clear()
        this.entryId = entryId
        var cursor: Cursor? = null
        try {
            if (databaseHelper?.getDatabase() == null) return
            val rawQuery = "SELECT ID, Value, ElementID, OrderID FROM PwEntryElementContent WHERE EntryID=? ORDER BY OrderID ASC"
            val db = databaseHelper.getDatabase()
            if (db != null)
                cursor = db.rawQuery(rawQuery, arrayOf(entryId.toString()))
            if (cursor?.moveToFirst() == true) {
                do {
                    try {
                        // A row whose Account cannot be built is skipped; the error is only logged
                        // when isUnsupported() is true.
                        addElement(Account(entryId, cursor, context))
                    } catch (e: Exception) {
                        if (AppSettings.Accessors.isUnsupported()) DebugLog.log(context, Log.getStackTraceString(e))
                    }
                } while (cursor.moveToNext())
                // The snapshot is taken only when at least one row was read; otherwise
                // backupElements stays empty.
                backupElementsCopy()
            }
        } finally {
            // Closing in finally also covers the early return and any exception thrown by the
            // query.
            cursor?.close()
        }
    }

    // Visible values are numbered 1, 2, 3… in list order, and a value's order is only ever
    // lowered. For example, orders 3, hidden 4, 6 become 1, 4 (untouched), 2. Stored orders 1, 1
    // stay 1, 1.
    fun renumberOrder()
    {
        var order = 0
        for (element in getElements())
        {
            if (!element.isHidden())
            {
                order++
                if (order < element.getOrder())
                    element.setOrder(order)
            }
        }
    }

    fun backupElementsCopy()
    {
        backupElements = copyElements(elements)
    }

    fun saveAll(databaseHelper: DatabaseHelper?, context: Context?)
    {
        // Nothing is saved without a database helper or while entryId is still -1 or lower.
        if (databaseHelper == null || entryId <= -1) return

        var order = 0
        for (value in getElements())
        {
            val manager = App.getInstance().catalog
            var element: PasswordEntryElement? = null
            if (manager != null) element = manager.findById(value.getElementId())
            if (element != null)
            {
                // Trimming every character up to ' ' treats values of only spaces or control
                // characters as empty, so they fall through to deletion.
                if (value.getValue().trim { it <= ' ' }.isNotEmpty() && !value.isHidden())
                {
                    order++
                    if (order < value.getOrder()) value.setOrder(order)
                    value.setEntryId(entryId)
                    value.save(databaseHelper, context)
                    if (element.isHandleAsPasswordField)
                    {
                        val newHistoryElement = PasswordHistoryEntry()
                        newHistoryElement.entryId = value.getEntryId()
                        newHistoryElement.elementId = value.getElementId()
                        newHistoryElement.value = value.getValue()
                        newHistoryElement.elementValueId = value.getId()
                        // The history row is written only when it differs from the latest stored
                        // value, so saving unchanged values adds no duplicates.
                        if (!newHistoryElement.isLatestValue(databaseHelper)) newHistoryElement.save(databaseHelper, context)
                    }
                    continue
                }
            }
            // Values with no catalog element, blank values and hidden values reach this point.
            // Those with an id of -1 or lower are skipped; the rest are deleted.
            if (value.getId() <= -1) continue
            value.delete(databaseHelper)
        }
    }

    fun setEntryId(entryId: Int) {
        this.entryId = entryId
    }

    // Both values are looked up before either order changes. If one order has no visible value,
    // only the other value gets its new order.
    fun swapOrder(oldOrderId: Int, newOrderId: Int) {
        val oldId = findActiveById(oldOrderId)?.getId()
        val newId = findActiveById(newOrderId)?.getId()
        findByOrder(oldId)?.setOrder(newOrderId)
        findByOrder(newId)?.setOrder(oldOrderId)
    }

}
