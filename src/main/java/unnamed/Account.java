/*
 * Holds one field value of an entry and reads, inserts, updates or deletes its row through the
 * database that DatabaseHelper opens. A value comes from a query by id, from a cursor the caller
 * already holds, or as a copy of another value. save and delete act on the id, which stays -1
 * until the first insert.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.Serializable;

/**
 * One stored field value of an entry: a PwEntryElementContent row (ID, EntryID, ElementID,
 * OrderID, Value). A hidden value was removed in the editor and is deleted on save. The version
 * grows with every new value, so a list can tell whether it changed.
 */
public class Account implements Serializable {
    private int id = -1;
    private int entryId = -1;
    private int elementId = -1;
    private int order = 0;
    private String value = "";
    private boolean hidden = false;
    private int version = 0;
    private int score = -1;

    /**
     * A new value when id is -1; otherwise the row with that id, read through the helper.
     */
    public Account(int id, Context context, DatabaseHelper helper) {
        this.id = id;
        // For id -1 or a missing database nothing is read, so all fields keep their defaults and
        // the entry id stays -1.
        if (id > -1 && helper != null && helper.getDatabase() != null) {
            net.sqlcipher.Cursor cursor = null;
            try {
                cursor = helper.getDatabase().rawQuery("SELECT ID, EntryID, Value, ElementID, OrderID FROM PwEntryElementContent WHERE ID=? LIMIT 1", new String[]{String.valueOf(id)});
                if (cursor != null && cursor.moveToFirst()) {
                    // Here the entry id comes from the row itself, while the cursor constructor
                    // takes it from the caller.
                    read(cursor.getInt(cursor.getColumnIndexOrThrow("EntryID")), cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Reads the cursor's current row (ID, Value, ElementID, OrderID).
     */
    public Account(int entryId, net.sqlcipher.Cursor cursor, Context context) {
        read(entryId, cursor);
    }

    public Account(Account other) {
        this.id = other.id;
        this.entryId = other.entryId;
        this.elementId = other.elementId;
        this.order = other.order;
        this.value = other.value;
        this.hidden = other.hidden;
        this.version = other.version;
        this.score = other.score;
    }

    private void read(int entryId, net.sqlcipher.Cursor cursor) {
        this.entryId = entryId;
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
        this.value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
        // A NULL Value column becomes an empty string, as in setValue, so callers get text rather
        // than null.
        if (this.value == null) this.value = "";
        this.elementId = cursor.getInt(cursor.getColumnIndexOrThrow("ElementID"));
        this.order = cursor.getInt(cursor.getColumnIndexOrThrow("OrderID"));
    }

    /**
     * Inserts the row when it has no id yet, else updates it.
     */
    public void save(DatabaseHelper helper, Context context) {
        if (helper == null || helper.getDatabase() == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("EntryID", entryId);
            values.put("ElementID", elementId);
            values.put("OrderID", order);
            values.put("Value", value);
            if (id > -1) {
                helper.getDatabase().update("PwEntryElementContent", values, "ID=?", new String[]{String.valueOf(id)});
            } else {
                // Storing the new row id means a second save updates that row instead of inserting
                // a copy.
                id = (int) helper.getDatabase().insert("PwEntryElementContent", null, values);
            }
        } catch (Exception e) {
            // A failed write is caught and logged only when AppSettings.Accessors.isUnsupported()
            // returns true; the id keeps its earlier value.
            if (AppSettings.Accessors.isUnsupported()) DebugLog.log(context, Log.getStackTraceString(e));
        }
    }

    public void delete(DatabaseHelper helper) {
        // A value that was never saved has no row, so there is nothing to delete.
        if (helper == null || helper.getDatabase() == null || id <= -1) return;
        helper.getDatabase().delete("PwEntryElementContent", "ID=?", new String[]{String.valueOf(id)});
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public int getEntryId() { return entryId; }

    public void setEntryId(int entryId) { this.entryId = entryId; }

    public int getElementId() { return elementId; }

    public void setElementId(int elementId) { this.elementId = elementId; }

    public int getOrder() { return order; }

    public void setOrder(int order) { this.order = order; }

    public String getValue() { return value; }

    /**
     * Null becomes an empty string, and the version grows on each call even when the text is the
     * same: two calls starting from version 0 leave it at 2.
     */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
        version++;
    }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public int getVersion() { return version; }

    public int getScore() { return score; }

    public void setScore(int score) { this.score = score; }
}
