package unnamed

/**
 * Actions of an archive row: unarchive, delete (with the entry id) and open.
 */
interface ArchiveEventListener {
    fun startEntryAction(entry: PasswordEntry)
    fun onOperationProgress(progress: Int)
    fun openEntryEditor(entry: PasswordEntry)
}
