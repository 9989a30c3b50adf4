package unnamed

/**
 * Actions of an archive row: unarchive, delete (with the entry id) and open.
 */
interface ArchiveEventListener {
    fun onUnarchiveEntry(entry: PasswordEntry)
    fun onDeleteEntry(entryId: Int)
    fun openEntryEditor(entry: PasswordEntry)
}
