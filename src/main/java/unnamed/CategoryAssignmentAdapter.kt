/*
 * Binds each AssignmentItem to a check box row whose state is written straight back into the item.
 * The caller therefore reads the selection from its own list once the user is done.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

/**
 * The category assignment list: one checkable row per entry. It wraps the caller's list, so a
 * tick changes the item itself.
 */
class CategoryAssignmentAdapter(private val items: ArrayList<AssignmentItem>) : RecyclerView.Adapter<CategoryAssignmentAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.cbAssigned)
        val title: TextView = view.findViewById(R.id.tvCatElementTitle1)
        val subtitle: TextView = view.findViewById(R.id.tvCatElementTitle2)
    }

    fun count(): Int = items.size

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    fun itemAt(position: Int): AssignmentItem? = items.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category_assign, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The old listener is detached before isChecked is set. Otherwise a recycled row would
        // write this item's state into the item it showed before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = item.isSelected
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        holder.checkBox.setOnCheckedChangeListener { _, checked -> item.isSelected = checked }
        // Tapping anywhere on the row toggles the box, which fires the listener set above.
        holder.itemView.setOnClickListener { holder.checkBox.toggle() }
    }

    override fun getItemCount(): Int = items.size
}
