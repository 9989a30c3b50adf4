/*
 * Sets up drag handling for a RecyclerView and forwards moves to an ItemTouchHelperAdapter. In a
 * grid, items can be dragged in all four directions and cannot be swiped. In other layouts, items
 * are dragged vertically, and start/end swipe flags are declared, but swiping is turned off.
 * Long-press drag is disabled, so a drag begins only through an explicit startDrag call. Each
 * accepted move calls onItemMove with adapter positions, and onMoved then reports the from and to
 * positions.
 */
package unnamed

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ItemTouchCallback(private val adapter: ItemTouchHelperAdapter) :
    ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags: Int
        val swipeFlags: Int
        if (recyclerView.layoutManager is GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            swipeFlags = 0 // no swipe
        } else {
            dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            // These swipe flags have no effect while isItemViewSwipeEnabled returns false.
            swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        }

        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // No swiping of list items
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // A move between holders whose view type differs is refused, and both stay in place.
        if (source.itemViewType != target.itemViewType) {
            return false
        }

        // Returning true tells ItemTouchHelper that the move happened, and the helper then calls
        // onMoved.
        adapter.onItemMove(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onMoved(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        fromPos: Int,
        target: RecyclerView.ViewHolder,
        toPos: Int,
        x: Int,
        y: Int
    ) {
        // The call to super lets ItemTouchHelper adjust the scroll to the drop position before the
        // adapter is told.
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
        adapter.onItemMoved(fromPos, toPos)
    }
}
