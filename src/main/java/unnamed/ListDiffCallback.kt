package unnamed

import androidx.recyclerview.widget.DiffUtil

/**
 * A null list is treated as empty. Callers pass the new list first, so each field holds the
 * other list and the positions DiffUtil passes land on the right one.
 */
class ListDiffCallback (private var oldItems: List<Category>?,
                        private var newItems: List<Category>?) : DiffUtil.Callback() {

    override fun getNewListSize() = oldItems?.size ?: 0

    override fun getOldListSize() = newItems?.size ?: 0

    /**
     * Full equality of the items; a null list or an out-of-range position gives false.
     */
    override fun areContentsTheSame(newItemPosition: Int, oldItemPosition: Int): Boolean {
        if (newItems != null && oldItems != null &&
                newItemPosition < newItems?.size ?: 0 &&
                oldItemPosition < oldItems?.size ?: 0) {
            val newItem = newItems?.get(newItemPosition)!!
            val oldItem = oldItems?.get(oldItemPosition)!!
            return newItem == oldItem
        }
        return false
    }

    /**
     * Only the ids are compared; same bounds rules as above.
     */
    override fun areItemsTheSame(newItemPosition: Int, oldItemPosition: Int): Boolean {
        if (newItems != null && oldItems != null &&
                newItemPosition < newItems?.size ?: 0 &&
                oldItemPosition < oldItems?.size ?: 0) {
            val newItem = newItems?.get(newItemPosition)!!
            val oldItem = oldItems?.get(oldItemPosition)!!
            return newItem.id() == oldItem.id()
        }
        return false
    }
}
