package unnamed

import androidx.recyclerview.widget.DiffUtil

/**
 * A null list is treated as empty.
 */
class ListDiffCallback (private var oldItems: MutableList<Category>?,
                        private var newItems: MutableList<Category>?) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems?.size ?: 0

    override fun getNewListSize() = newItems?.size ?: 0

    /**
     * Full equality of the items; a null list or an out-of-range position gives false. The new
     * position comes first.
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
