package unnamed

import androidx.recyclerview.widget.RecyclerView

/**
 * Implemented by the list's owner so a holder can start its own drag.
 */
interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
