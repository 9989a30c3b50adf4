/*
 * Lists ElementsItemData rows, each with a check box bound to the item's selected flag. The list
 * passed to setElements is kept as is, so getElements returns the same objects carrying the user's
 * ticks. removeElement takes out the first row with a matching id and animates only that position.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.adapter.data.ElementsItemData
import com.obteren.passwordsafe.huawei.R
import java.util.ArrayList

/**
 * The elements to choose from for a merge: title, count line and a check box that sets
 * "selected".
 */
class ElementsAdapter : RecyclerView.Adapter<ElementsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var elements = ArrayList<ElementsItemData>()

    fun getElementCount(): Int = elements.size

    fun getElements(): ArrayList<ElementsItemData> = elements

    fun setElements(list: ArrayList<ElementsItemData>) {
        elements = list
        notifyDataSetChanged()
    }

    /**
     * An id with no match changes nothing. A null id matches only an item whose id is null.
     */
    fun removeElement(id: Int?) {
        val position = elements.indexOfFirst { it.id == id }
        if (position > -1) {
            elements.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category_assign, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = elements[position]
        val checkBox = holder.itemView.findViewById<CheckBox>(R.id.cbAssigned)
        // The listener is detached first so that setting the recycled box does not change the
        // previous item's flag.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = item.selected
        checkBox.setOnCheckedChangeListener { _, checked -> item.selected = checked }
        holder.itemView.findViewById<TextView>(R.id.tvCatElementTitle1).text = item.title
        holder.itemView.findViewById<TextView>(R.id.tvCatElementTitle2).text = item.subtitle
        // A row tap toggles the box, and through its listener the item's selected flag.
        holder.itemView.setOnClickListener { checkBox.toggle() }
    }

    override fun getItemCount(): Int = elements.size
}
