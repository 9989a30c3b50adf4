package unnamed

/**
 * Reports confirmed deletions, checks, selection mode and item changes to the list's host.
 */
interface ListEventListener {

    fun onEntryDeleteConfirmed(entryId: Int)

    fun onItemChecked(position: Int, checked: Boolean)

    fun onSelectionModeChanged(started: Boolean)

    fun onItemRemoved(adapterPosition: Int)

    fun onCategorySelected(categoryId: Int, position: Int)

    fun onArchiveEntry(entry: PasswordEntry)
}
