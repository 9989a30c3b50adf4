package unnamed

/**
 * The history page's host: asks the user before one past value is deleted.
 */
interface HistoryFragmentCallbacks {
    fun confirmDelete(id: Int)
}
