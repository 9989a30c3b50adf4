/*
 * Models one stored password entry: its title, field values, history, images, attachments, update
 * time, and archive and favorite flags, all read from and written to an SQLite database through
 * DatabaseHelper. The constructor or reload fills the entry one table at a time, keyed by entryId,
 * and reads any value the caller did not pass in with a one-row query. saveToDatabase writes the
 * Passwords row first, so a newly inserted entry has its ID before the child collections are saved
 * under it. A private modified flag and the child collections' own change flags track unsaved
 * edits, and the flag is cleared after each load or save. A companion factory and two nested
 * comparators order entries by title or by update time.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log

import java.io.Serializable
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

@SuppressLint("SimpleDateFormat")
class PasswordEntry : Serializable, Comparable<PasswordEntry> {
    companion object {
        /**
         * Maps a sort indicator to a comparator: 0 and 1 sort by name ascending and descending,
         * and 2 and 3 sort by update time ascending and descending. Any other value, such as 7 or
         * -1, falls back to name ascending.
         */
        fun comparatorFor(indicator: Int): Comparator<PasswordEntry> =
                when (indicator) {
                    0 -> NameComparator(true)
                    1 -> NameComparator(false)
                    2 -> DateComparator(true)
                    3 -> DateComparator(false)
                    else -> NameComparator(true)
                }
    }

    /**
     * Kept private so every change goes through setTitle, which marks the entry modified only when
     * the new value differs from the old one.
     */
    private var title: String = ""
    /**
     * Field values of the entry. Element 0 also drives displayName and breaks ties when two titles
     * match ignoring case.
     */
    var elements: EntryList = EntryList()
        private set
    var history: EntryCollection = EntryCollection()
        private set
    /**
     * Holds only a count, copied from history after each load or save, so it records how many
     * history items were stored. It is not checked by hasChanges.
     */
    var backupHistory: EntryCollection = EntryCollection()
        private set
    var images: ImageStore = ImageStore()
        private set
    var attachments: AttachmentStore = AttachmentStore()
        private set
    /**
     * One pattern is used both to read and to write the Updates.Updated column, so the stored text
     * and the parsed value use the same 24-hour, seconds-precision form.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Derived from the first element by refreshDisplayName. It stays empty until that runs, and it
     * is empty when the first element is a password-type field.
     */
    private var displayName: String = ""
    /**
     * A value of -1 or below means no Passwords row exists yet. saveToDatabase then inserts a row
     * and stores the new row ID here.
     */
    var entryId: Int = 0
    /**
     * Null when no Updates row was found or its text failed to parse. The comparators and
     * getUpdateTimeText both handle the null case.
     */
    var updateTimestamp: Calendar? = null
        private set
    var archived: Boolean = false
        set(value) {
            // Setting the same value again leaves the modified flag alone, so only a real change
            // counts as an edit.
            if (field != value) {
                modified = true
            }
            field = value
        }
    /**
     * Unlike archived, changing this flag does not mark the entry modified. saveFavoriteState can
     * write it on its own, and a full save writes it too.
     */
    var favorite: Boolean = false
    private var modified: Boolean = false

    /**
     * Each OrNull argument can skip one query: a non-empty name or timestamp, or a non-null flag,
     * is used as given, and otherwise the value is read from its table. A given timestamp string
     * that does not match dateFormat throws ParseException out of the constructor. A looked-up
     * timestamp that fails to parse only leaves updateTimestamp null.
     */
    @Throws(ParseException::class)
    constructor(
        id: Int,
        nameOrNull: String?,
        updatedAtOrNull: String?,
        archivedOrNull: Boolean?,
        favoriteOrNull: Boolean?,
        context: Context?,
        loadRelatedElements: Boolean,
        dbHelper: DatabaseHelper?
    ) {
        entryId = id
        // When loading is off or no stored row exists, only entryId is set and every collection
        // stays empty.
        if (!loadRelatedElements || entryId <= -1)
            modified = false
        else {
            this.elements.loadFromDatabase(entryId, context, dbHelper)
            if (nameOrNull.isNullOrEmpty()) {
                var cursor: Cursor? = null
                try {
                    // Load the password name
                    if (dbHelper?.database != null) {
                        cursor = dbHelper.database?.rawQuery(
                                "SELECT Name FROM Passwords WHERE ID=? LIMIT 1",
                                arrayOf("$entryId")
                        )

                        if (cursor?.moveToFirst() == true) {
                            // The Name column is found by name, so a missing column throws rather
                            // than reading the wrong index.
                            setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Name")))
                        } else if (entryId == 1) {
                            entryId = -1
                        }
                    }
                } finally {
                    cursor?.close()
                }
            } else {
                setTitle(nameOrNull)
            }

            // history loads before the backup count is copied, so the count reflects what was just
            // read.
            this.history.loadFromDatabase(id, context, dbHelper)
            this.refreshDisplayName()
            this.backupHistory.setCount(this.history.getCount())

            if (updatedAtOrNull.isNullOrEmpty()) {
                var cursor: Cursor? = null
                try {
                    // Any failure in this query or in parsing sets updateTimestamp to null instead
                    // of stopping construction.
                    cursor = dbHelper?.database?.rawQuery(
                            "SELECT Updated FROM Updates WHERE EntryID=? LIMIT 1",
                            arrayOf("$entryId")
                    )

                    try {
                        if (cursor?.moveToFirst() == true) {
                            this.updateTimestamp = Calendar.getInstance()
                            this.updateTimestamp?.time =
                                    this.dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow(
                                            "Updated")))
                        } else {
                            this.updateTimestamp = null
                        }
                    } catch (ignored: Exception) {
                        this.updateTimestamp = null
                    }
                } catch (ignored: Exception) {
                    this.updateTimestamp = null
                } finally {
                    cursor?.close()
                }
            } else {
                this.updateTimestamp = Calendar.getInstance()
                this.updateTimestamp?.time = this.dateFormat.parse(updatedAtOrNull)
            }

            if (archivedOrNull == null) {
                var cursor: Cursor? = null
                try {
                    cursor = dbHelper?.database?.rawQuery(
                            "SELECT ID FROM Archive WHERE EntryID=? LIMIT 1",
                            arrayOf("$entryId")
                    )

                    // The entry is archived exactly when an Archive row exists for it. A missing
                    // database gives a null cursor, so the flag is false.
                    this.archived = cursor?.moveToFirst() == true
                } catch (ignored: Exception) {
                    this.archived = false
                } finally {
                    cursor?.close()
                }
            } else {
                this.archived = archivedOrNull
            }

            if (favoriteOrNull == null) {
                var cursor: Cursor? = null
                try {
                    cursor = dbHelper?.database?.rawQuery(
                            "SELECT ID FROM Favorites WHERE EntryID=? LIMIT 1",
                            arrayOf("$entryId")
                    )

                    // Same row-presence rule as the archive flag, applied to the Favorites table.
                    this.favorite = cursor?.moveToFirst() == true
                } catch (ignored: Exception) {
                    this.favorite = false
                } finally {
                    cursor?.close()
                }
            } else {
                this.favorite = favoriteOrNull
            }

            // Images and attachments load last. Their change flags are kept apart from this
            // entry's modified flag.
            this.images.loadFromDatabase(id, context, dbHelper)
            this.attachments.loadFromDatabase(id, context, dbHelper)

            // The setters flip modified during loading, so it is cleared last. A freshly loaded
            // entry therefore reports no changes of its own.
            this.modified = false
        }
    }

    fun getTitle(): String = this.title
    fun setTitle(value: String) {
        if (this.title != value) {
            modified = true
        }
        this.title = value
    }

    fun getDisplayName(): String = this.displayName
    /**
     * True when this entry's own fields have unsaved edits, or when elements, history, images or
     * attachments report any. backupHistory and favorite are not considered.
     */
    fun hasChanges(): Boolean =
            this.modified || this.elements.hasChanges() || this.history.hasChanges() || this.images.hasChanges() || this.attachments.hasChanges()

    /**
     * Calls clearData on each attachment. The modified flag of this entry is not touched.
     */
    fun clearAttachmentData() {
        for (attachment in this.attachments.items) {
            attachment.clearData()
        }
    }

    /**
     * Image bytes are always cleared. Thumbnails are cleared only when removeThumbnails is
     * true.
     */
    fun detachImages(removeThumbnails: Boolean) {
        for (image in this.images.items) {
            image.imageBytes = null
            if (removeThumbnails) {
                image.thumbnailBytes = null
            }
        }
    }

    /**
     * When titles are equal ignoring case, the first element's value breaks the tie, also ignoring
     * case. If only one side has elements, the title comparison is returned, which gives 0.
     * Example: titles Mail and mail with first values bob and alice give a positive result, so the
     * alice entry sorts first.
     */
    override operator fun compareTo(other: PasswordEntry): Int {
        try {
            return if (this.title.equals(other.title, ignoreCase = true)
                    && this.elements.size() == 0
                    && other.elements.size() == 0) {
                0
            } else if (this.title.equals(other.title, ignoreCase = true)
                    && this.elements.size() > 0
                    && other.elements.size() > 0) {
                (elements.getElementAt(0)?.value ?: "")
                        .compareTo(
                                (other.elements.getElementAt(0)?.value ?: ""),
                                ignoreCase = true)
            } else {
                this.title.compareTo(other.title, ignoreCase = true)
            }
        } catch (ignored: IllegalArgumentException) {
            // An IllegalArgumentException during the comparison makes the two entries compare
            // equal.
            return 0
        }
    }

    /**
     * Does nothing when there is no helper or the entry was never stored. Otherwise it removes the
     * Passwords row and every row keyed by this EntryID in the related tables. entryId itself is
     * left unchanged.
     */
    fun deleteFromDatabase(dbHelper: DatabaseHelper?) {
        if (dbHelper == null || this.entryId <= -1) {
        } else {
            dbHelper.database?.delete("Passwords", "ID=?", arrayOf("${this.entryId}"))
            dbHelper.database?.delete("PwCatRelations", "EntryID=?", arrayOf("${this.entryId}"))
            dbHelper.database?.delete(
                    "PwEntryElementContent",
                    "EntryID=?",
                    arrayOf("${this.entryId}")
            )
            dbHelper.database?.delete("PasswordHistory", "EntryID=?", arrayOf("${this.entryId}"))
            dbHelper.database?.delete("Updates", "EntryID=?", arrayOf("${this.entryId}"))
            dbHelper.database?.delete("Archive", "EntryID=?", arrayOf("${this.entryId}"))
            dbHelper.database?.delete("Favorites", "EntryID=?", arrayOf("${this.entryId}"))
            dbHelper.database?.delete("Images", "EntryID=?", arrayOf("${this.entryId}"))
            dbHelper.database?.delete("Attachments", "EntryID=?", arrayOf("${this.entryId}"))
        }
    }

    /**
     * Uses element 0 and its catalog definition. The value becomes displayName only when the
     * definition says the field is not handled as a password. A password field, or an ID missing
     * from the catalog, gives an empty name. With no elements or no catalog, displayName keeps its
     * previous value.
     */
    fun refreshDisplayName() {
        val firstEl = this.elements.getElementAt(0)
        val cat = App.getInstance().catalog

        if (firstEl != null && cat != null) {
            this.displayName = when (cat.findById(firstEl.elementId)?.isHandleAsPasswordField) {
                false -> firstEl.value
                else -> ""
            }
        }
    }

    /**
     * Returns a dash when there is no timestamp. Otherwise it returns the date alone, without the
     * time of day, in the default locale's long style.
     */
    fun getUpdateTimeText(): String =
            if (updateTimestamp?.time == null) "-" else DateFormat.getDateInstance(
                    DateFormat.LONG).format(updateTimestamp?.time)

    /**
     * Trimming drops leading and trailing characters up to and including space, so a title made
     * only of spaces or control characters counts as empty.
     */
    fun hasTitle(): Boolean = title.trim { it <= ' ' }.isNotEmpty()

    /**
     * Returns true as soon as one element has a non-empty value and a catalog definition marked
     * for listing in notifications. Returns false when no catalog is available or no element
     * matches.
     */
    fun hasUsableUrl(): Boolean {
        val cat = App.getInstance().catalog
        if (cat != null) {
            for (film in elements.elements) {
                val el = cat.findById(film.elementId)
                if (el?.isListInNotification == true && film.value.isNotEmpty()) {
                    return true
                }
            }
        }

        return false
    }


    fun isTitleNonBlank(): Boolean {
        return this.title.trim { it <= ' ' }.isNotEmpty()
    }

    /**
     * Replaces all five collections with new empty ones before loading, so nothing from the
     * previous state survives. An entry with entryId -1 or below just ends up empty and
     * unmodified. Otherwise the queries follow the constructor's lookup path, with no
     * caller-supplied values.
     */
    fun reload(dbHelper: DatabaseHelper?, context: Context?) {
        this.elements = EntryList()
        this.images = ImageStore()
        this.attachments = AttachmentStore()
        this.history = EntryCollection()
        this.backupHistory = EntryCollection()

        if (this.entryId > -1) {
            this.elements.loadFromDatabase(this.entryId, context, dbHelper)
            var cursor: Cursor? = null
            try {
                // Load the password name
                if (dbHelper?.database == null) {
                    // Without an open database the method returns here, after elements were loaded
                    // but before the title, history and the other tables are read.
                    return
                }
                cursor = dbHelper.database?.rawQuery(
                        "SELECT Name FROM Passwords WHERE ID=? LIMIT 1",
                        arrayOf("$entryId")
                )

                if (cursor?.moveToFirst() == true) {
                    setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Name")))
                } else if (entryId == 1) {
                    entryId = -1
                }
            } finally {
                cursor?.close()
            }

            this.history.loadFromDatabase(this.entryId, context, dbHelper)
            this.backupHistory.setCount(this.history.getCount())
            this.refreshDisplayName()

            var updatesCursor: Cursor? = null
            try {
                if (dbHelper?.database == null) {
                    return
                }
                updatesCursor = dbHelper.database?.rawQuery(
                        "SELECT Updated FROM Updates WHERE EntryID=? LIMIT 1",
                        arrayOf(this.entryId.toString())
                )

                if (updatesCursor?.moveToFirst() == true) {
                    this.updateTimestamp = Calendar.getInstance()
                    this.updateTimestamp?.time =
                            this.dateFormat.parse(updatesCursor.getString(updatesCursor.getColumnIndexOrThrow(
                                    "Updated")))
                } else {
                    this.updateTimestamp = null
                }
            } catch (ignored: Exception) {
                this.updateTimestamp = null
            } finally {
                updatesCursor?.close()
            }

            var archiveCursor: Cursor? = null
            try {
                if (dbHelper?.database == null) {
                    return
                }
                // Only whether a row exists matters, so the query selects a constant.
                archiveCursor = dbHelper.database?.rawQuery(
                        "SELECT 1 FROM Archive WHERE EntryID=? LIMIT 1",
                        arrayOf(this.entryId.toString())
                )

                this.archived = archiveCursor?.moveToFirst() == true
            } catch (ignored: Exception) {
                this.archived = false
            } finally {
                archiveCursor?.close()
            }
            // use closes the cursor after reading. If the query returns null, favorite keeps its
            // previous value.
            dbHelper?.database?.rawQuery("SELECT ID FROM Favorites WHERE EntryID=? LIMIT 1", arrayOf("$entryId"))?.use { this.favorite = it.moveToFirst() }

            this.images.loadFromDatabase(this.entryId, context, dbHelper)
            this.attachments.loadFromDatabase(this.entryId, context, dbHelper)
        }
        this.modified = false
    }

    @SuppressLint("SimpleDateFormat")
    fun saveToDatabase(dbHelper: DatabaseHelper?, context: Context?): Int {
        try {
            // Save the main data
            val cv1 = ContentValues()
            if (dbHelper?.database != null) {
                cv1.put("Name", title)
                // An existing entry has its Name updated. A new one is inserted and takes the
                // returned row ID, or -1 if the insert yields nothing.
                if (this.entryId > -1) {
                    dbHelper.database?.update("Passwords",
                            cv1,
                            "ID=?",
                            arrayOf("${this.entryId}"))
                } else {
                    this.entryId = dbHelper.database?.insert("Passwords", null, cv1)?.toInt() ?: -1
                }

                // The child collections receive the ID only now, after the Passwords insert, so
                // their rows point at the right entry.
                this.history.setEntryId(this.entryId)
                this.history.saveToDatabase(dbHelper)

                // Save the elements
                this.elements.setEntryId(this.entryId)
                this.elements.saveAll(dbHelper, context)

                // Handle update time
                var cur: Cursor? = null
                try {
                    cur = dbHelper.database?.rawQuery(
                            "SELECT Updated FROM Updates WHERE EntryID=? LIMIT 1",
                            arrayOf(this.entryId.toString()))

                    // The update time is always set to the current moment in dateFormat. The
                    // existing row is updated, or a new one is inserted.
                    if (cur?.moveToFirst() == true) {
                        val cv2 = ContentValues()
                        cv2.put("Updated", this.dateFormat.format(Calendar.getInstance().time))

                        dbHelper.database?.update("Updates",
                                cv2,
                                "EntryID=?",
                                arrayOf(this.entryId.toString()))
                    } else {
                        val cv2 = ContentValues()
                        cv2.put("Updated", this.dateFormat.format(Calendar.getInstance().time))
                        cv2.put("EntryID", this.entryId)

                        dbHelper.database?.insert("Updates", null, cv2)
                    }
                } catch (ex: Exception) {
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(context, Log.getStackTraceString(ex))
                    }
                } finally {
                    cur?.close()
                }

                // Handle archive state
                try {
                    cur = dbHelper.database?.rawQuery("SELECT ID FROM Archive WHERE EntryID=? LIMIT 1",
                            arrayOf(this.entryId.toString()))

                    // Archive state is stored as the presence of a row. An existing row is kept
                    // when archived and deleted otherwise, and a missing row is inserted only when
                    // archived.
                    if (cur?.moveToFirst() == true) {
                        if (this.archived) {
                            val cv2 = ContentValues()
                            cv2.put("EntryID", this.entryId)

                            dbHelper.database?.update("Archive",
                                    cv2,
                                    "EntryID=?",
                                    arrayOf(this.entryId.toString()))
                        } else {
                            dbHelper.database?.delete("Archive",
                                    "EntryID=?",
                                    arrayOf(this.entryId.toString()))
                        }
                    } else if (this.archived) {
                        val cv2 = ContentValues()
                        cv2.put("EntryID", this.entryId)

                        dbHelper.database?.insert("Archive", null, cv2)
                    }
                } catch (ex: Exception) {
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(context, Log.getStackTraceString(ex))
                    }
                } finally {
                    cur?.close()
                }

                // Handle favorite state
                this.saveFavoriteState(dbHelper, context)

                // Finish up
                this.images.setEntryId(this.entryId)
                this.images.saveToDatabase(dbHelper, context)

                this.attachments.setEntryId(this.entryId)
                this.attachments.saveToDatabase(dbHelper, context)

                // The saved state becomes the new baseline: the backup count matches history and
                // the entry's own flag is cleared.
                this.backupHistory.setCount(this.history.getCount())
                this.modified = false

                return 0
            } else {
                return -1
            }
        } catch (ex: Exception) {
            if (AppSettings.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(ex))
            }
            return -1
        }
    }

    /**
     * Returns -1 when no database is open or the entry has no stored ID, since a Favorites row
     * must reference a stored entry. Otherwise it returns 0, even if the query inside failed and
     * was only logged. It follows the same row-presence rule as the archive state in
     * saveToDatabase.
     */
    fun saveFavoriteState(dbHelper: DatabaseHelper?, context: Context?): Int {
        try {
            if (dbHelper?.database == null || this.entryId < 0) {
                return -1
            } else {
                var cur: Cursor? = null
                try {
                    cur = dbHelper.database?.rawQuery("SELECT ID FROM Favorites WHERE EntryID=? LIMIT 1",
                            arrayOf(this.entryId.toString()))

                    if (cur?.moveToFirst() == true) {
                        if (this.favorite) {
                            val cv2 = ContentValues()
                            cv2.put("EntryID", this.entryId)

                            dbHelper.database?.update("Favorites",
                                    cv2,
                                    "EntryID=?",
                                    arrayOf(this.entryId.toString()))
                        } else {
                            dbHelper.database?.delete("Favorites",
                                    "EntryID=?",
                                    arrayOf(this.entryId.toString()))
                        }
                    } else if (this.favorite) {
                        val cv2 = ContentValues()
                        cv2.put("EntryID", this.entryId)

                        dbHelper.database?.insert("Favorites", null, cv2)
                    }
                } catch (ex: Exception) {
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(context, Log.getStackTraceString(ex))
                    }
                } finally {
                    cur?.close()
                }

                return 0
            }
        } catch (ex: Exception) {
            if (AppSettings.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(ex))
            }
            return -1
        }
    }

    /**
     * Uses the same ordering rules as compareTo. When descending, the operands are swapped both
     * for the title comparison and for the first-element tie-break. An IllegalArgumentException
     * yields 0.
     */
    class NameComparator(private val sortAscending: Boolean) : Comparator<PasswordEntry> {
        override fun compare(entry1: PasswordEntry, entry2: PasswordEntry): Int {
            try {
                return if (this.sortAscending) {
                    if (entry1.title.equals(entry2.title, true) && entry1.elements.size() == 0 && entry2.elements.size() == 0) {
                        0
                    } else if (entry1.title.equals(entry2.title, true) && entry1.elements.size() > 0 && entry2.elements.size() > 0) {
                        (entry1.elements.getElementAt(0)?.value ?: "").compareTo(
                                entry2.elements.getElementAt(0)?.value ?: "",
                                true
                        )
                    } else {
                        entry1.title.compareTo(entry2.title, true)
                    }
                } else {
                    if (entry1.title.equals(entry2.title, true) && entry1.elements.size() == 0 && entry2.elements.size() == 0) {
                        0
                    } else if (entry1.title.equals(entry2.title, true) && entry1.elements.size() > 0 && entry2.elements.size() > 0) {
                        (entry2.elements.getElementAt(0)?.value ?: "").compareTo(entry1.elements.getElementAt(0)?.value ?: "",
                                true)
                    } else {
                        entry2.title.compareTo(entry1.title, true)
                    }
                }
            } catch (ignored: IllegalArgumentException) {
                return 0
            }
        }
    }

    /**
     * Compares updateTimestamp values. With sortAscending true, an entry without a timestamp sorts
     * after one that has it; with false, it sorts before. Two missing timestamps compare equal.
     */
    class DateComparator(private val sortAscending: Boolean) : Comparator<PasswordEntry> {
        override fun compare(entry1: PasswordEntry, entry2: PasswordEntry): Int {
            try {
                return if (this.sortAscending) {
                    if (entry1.updateTimestamp == null && entry2.updateTimestamp == null) {
                        0
                    } else if (entry2.updateTimestamp == null) {
                        -1
                    } else if (entry1.updateTimestamp == null) {
                        1
                    } else {
                        entry2.updateTimestamp!!.compareTo(entry1.updateTimestamp)
                    }
                } else {
                    if (entry1.updateTimestamp == null && entry2.updateTimestamp == null) {
                        0
                    } else if (entry2.updateTimestamp == null) {
                        1
                    } else if (entry1.updateTimestamp == null) {
                        -1
                    } else {
                        entry1.updateTimestamp!!.compareTo(entry2.updateTimestamp)
                    }
                }
            } catch (ignored: IllegalArgumentException) {
                return 0
            }
        }
    }
}
