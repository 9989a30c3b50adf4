package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.adapter.data.ElementsItemData
import com.obteren.passwordsafe.elements.ElementsAddEditActivity
import com.obteren.passwordsafe.huawei.R
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Lists elements with drag reordering, edit and delete actions, and saves a new order to the
 * database once a drag ends.
 */
class ElementsListAdapter(context: Context?) : RecyclerView.Adapter<ElementsListAdapter.ElementViewHolder>(), ItemTouchHelperAdapter {

    interface OnElementDeleteListener {
        fun onElementDeleteClicked(element: ElementsItemData?)
    }

    private var elements: ArrayList<ElementsItemData> = ArrayList()
    /**
     * Held weakly so the adapter does not keep the context alive; a null or collected context
     * makes onItemMoved return without saving.
     */
    private var contextRef: WeakReference<Context>? = null
    private var dragListener: OnStartDragListener? = null
    private var deleteListener: OnElementDeleteListener? = null

    init {
        if (context != null) {
            contextRef = WeakReference(context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return ElementViewHolder(inflater.inflate(R.layout.item_element_list, parent, false))
    }

    override fun onBindViewHolder(holder: ElementViewHolder, position: Int) {
        // getOrNull leaves the row unbound for a position outside elements instead of throwing.
        val data = elements.getOrNull(position)
        data?.let {
            // Get our current context
            val context = holder.itemView.context

            // View Elements
            val tv1: TextView? = holder.itemView.findViewById(ResourceIds.tvCatElementTitle1)
            tv1?.text = data.title

            val tv2: TextView? = holder.itemView.findViewById(ResourceIds.tvCatElementTitle2)
            tv2?.text = data.subtitle

            val dragHandle: FrameLayout? = holder.itemView.findViewById(ResourceIds.drag_handle)
            // On touch down the row gets a solid background before the drag starts; returning
            // false leaves the touch unconsumed.
            dragHandle?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val attrs = intArrayOf(R.attr.main_background)
                    val styledAttrs = holder.itemView.context.obtainStyledAttributes(attrs)

                    styledAttrs?.let {
                        // Falls back to 0 if the attribute is not set; the typed array is recycled
                        // once the color is read.
                        val bgColor = it.getColor(0, 0)
                        holder.itemView.setBackgroundColor(bgColor)
                        it.recycle()
                    } ?: run {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
                    }

                    dragListener?.onStartDrag(holder)
                }
                false
            }

            // Edit Button
            val btnEdit: ImageButton? = holder.itemView.findViewById(ResourceIds.editElement)
            btnEdit?.setOnClickListener {
                // Editing is only possible for premium users; request code 1 identifies the edit
                // result.
                if (PremiumStatus.isPremium()) {
                    val intent = Intent(context, ElementsAddEditActivity::class.java)
                    intent.putExtra("edit", true)
                    intent.putExtra("element_id", data.id)

                    // This *should* always be an activity
                    (context as? Activity)?.startActivityForResult(intent, 1)
                }
            }

            // Delete Button
            val btnDelete: ImageButton? = holder.itemView.findViewById(ResourceIds.deleteElement)
            btnDelete?.setOnClickListener {
                deleteListener?.onElementDeleteClicked(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return elements.size
    }

    /**
     * A null id does nothing; only the first element with a matching id is removed.
     */
    fun removeElementById(id: Int?) {
        if(id != null) {
            var iterator = 0
            for(item in elements) {
                if(item.id == id) {
                    elements.removeAt(iterator)
                    notifyItemRemoved(iterator)
                    // Stopping right after removal avoids iterating a list that has just changed
                    // size.
                    break
                }
                iterator++
            }
        }
    }

    fun setElements(elements: ArrayList<ElementsItemData>?) {
        // A null list is treated as empty, and the whole list is redrawn.
        this.elements = elements ?: ArrayList()
        notifyDataSetChanged()
    }

    fun setDragListener(listener: OnStartDragListener?) {
        dragListener = listener
    }

    fun setDeleteListener(listener: OnElementDeleteListener?) {
        deleteListener = listener
    }

    //region Drag & Drop

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps keep the others in order; moving 1 to 3 in [A,B,C,D] gives [A,C,D,B].
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(elements, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(elements, i, i - 1)
            }
        }
        // Apply the change instantly on the list
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Saves the moved element's new order and renumbers the rest in one transaction.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Get the element catalog
        App.getInstance().catalog?.let { catalog ->
            // Get the element that was moved: the one at fromPosition in the order saved so far
            val movedElement = catalog.elements.sorted().getOrNull(fromPosition)

            // Store our result
            var success = true
            // Get the moved element's id
            var baseElementId: Int? = -1
            // A null element throws here and is caught, leaving baseElementId at -1, which the
            // check below skips.
            try {
                baseElementId = movedElement!!.id
            } catch (e: Exception) {
            }

            (contextRef?.get() ?: return)?.let {

                // Check if the element got found
                // We don't need to save a not found element here
                if (movedElement != null && baseElementId!! > -1) { // Save it

                    // Set the element's new sort position
                    val element = catalog.findById(baseElementId)
                    if (element != null) {
                        // Sort orders are 1-based, so list position 2 becomes order 3.
                        element.order = toPosition + 1

                        // Save the moved element and the new order of the others in one transaction
                        val instance = DatabaseHelper.getInstance(it)

                        // Nothing is committed unless setTransactionSuccessful runs;
                        // endTransaction in finally rolls back otherwise.
                        instance.database?.beginTransaction()
                        try {
                            // Only reorder the other elements if the moved one was saved
                            if (element.save(instance, it) != -1) {
                                // Move all other elements out of the way first
                                for (currentElement in catalog.elements) {
                                    if (currentElement.id != baseElementId) {
                                        currentElement.order = currentElement.order + catalog.count()
                                    }
                                }
                                // The others are numbered from 1 upwards, skipping the moved
                                // element's slot; moving to position 1 among four gives the rest
                                // orders 1, 3 and 4.
                                var j = 1
                                for (currentElement in catalog.elements) {
                                    if (currentElement.id != baseElementId) {
                                        // Keep the moved element's new position free
                                        if (j == toPosition + 1) {
                                            j++
                                        }
                                        currentElement.order = j
                                        // Only if it did not work once we will set that state to false
                                        if (currentElement.save(instance, it) == -1) {
                                            success = false
                                        }
                                        j++
                                    } else {
                                        if (j == currentElement.order) {
                                            j++
                                        }
                                    }
                                }
                                // Only if all operations were a complete success we can 'complete' the transaction.
                                if (success) {
                                    instance.database?.setTransactionSuccessful()
                                }
                            }
                        } catch (ex: Exception) {
                            // Exceptions are swallowed, and the stack trace is reported only when
                            // isUnsupported holds.
                            if (AppSettings.isUnsupported()) {
                                DebugLog.log(it, Log.getStackTraceString(ex))
                            }
                        } finally {
                            instance.database?.endTransaction()
                            // The catalog's list keeps the saved order for the next move and the
                            // entry editor.
                            catalog.elements.sort()
                        }
                    }
                }
            }
        }
    }

    //endregion

    class ElementViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
