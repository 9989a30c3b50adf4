/*
 * Gives DiffUtil the sizes and the item comparisons for two PasswordEntry lists. Items count as
 * the same when their entryId matches and as unchanged when the entries are equal. A null list
 * counts as empty and matches nothing.
 */
package unnamed

import androidx.recyclerview.widget.DiffUtil

/** Callers pass the new list first; the sizes and positions below follow that order. */
class EntryDiffCallback(private var oldItems: List<PasswordEntry>?, private var newItems: List<PasswordEntry>?) : DiffUtil.Callback() {
    /**
     * Following the class comment, oldItems holds the new list, so its size is the new size.
     */
    override fun getNewListSize(): Int = oldItems?.size ?: 0
    override fun getOldListSize(): Int = newItems?.size ?: 0
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (newItems == null || oldItems == null) return false
        // A position beyond either list returns false instead of throwing.
        if (oldItemPosition >= newItems!!.size || newItemPosition >= oldItems!!.size) return false
        // Contents are compared with PasswordEntry equality.
        return newItems!![oldItemPosition] == oldItems!![newItemPosition]
    }
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (newItems == null || oldItems == null) return false
        if (oldItemPosition >= newItems!!.size || newItemPosition >= oldItems!!.size) return false
        // Matching on entryId alone lets DiffUtil report an edited entry as a change instead of a
        // removal plus an insert.
        return newItems!![oldItemPosition].entryId == oldItems!![newItemPosition].entryId
    }
}
