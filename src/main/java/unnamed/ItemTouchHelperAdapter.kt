package unnamed

/**
 * A list whose rows the ItemTouchCallback drags: onItemMove while dragging, onItemMoved once the
 * row is dropped.
 */
interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int)
    fun onItemMoved(fromPosition: Int, toPosition: Int)
    fun onItemRangeChanged(positionStart: Int, itemCount: Int) {}
}
