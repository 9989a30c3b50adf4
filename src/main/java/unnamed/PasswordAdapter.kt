package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

/**
 * The password list: header rows and entry rows. A click opens the entry, a long press offers
 * details, archive and delete. The listener gets entry ids.
 */
class PasswordAdapter : RecyclerView.Adapter<ItemViewHolder>() {

    interface Listener {
        fun onEntrySelected(position: Int)
        fun onEntryChecked(position: Int)
        fun onDeleteRequested(position: Int)
    }

    private var items: ArrayList<PasswordListItem> = ArrayList()
    private var listener: Listener? = null
    private var splitScreen = false
    private var onlyTitle = false
    var selectedPosition = RecyclerView.NO_POSITION
        private set

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setSplitScreen(splitScreen: Boolean) {
        this.splitScreen = splitScreen
    }

    fun setOnlyTitle(onlyTitle: Boolean) {
        this.onlyTitle = onlyTitle
    }

    fun getEntryIdAt(position: Int): Int = items[position].id

    fun selectAt(position: Int, splitScreen: Boolean) {
        val old = selectedPosition
        selectedPosition = position
        if (splitScreen) {
            if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
            notifyItemChanged(position)
        }
    }

    fun submitItems(newItems: ArrayList<PasswordListItem>) {
        val result = DiffUtil.calculateDiff(ElementDiffCallback(items, newItems))
        items = newItems
        if (selectedPosition >= items.size) selectedPosition = RecyclerView.NO_POSITION
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position].isHeader) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layout = if (viewType == 1) R.layout.item_password_list_header else R.layout.item_password_list
        val holder = ItemViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        if (viewType == 0) {
            holder.itemView.setOnClickListener {
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    selectAt(position, splitScreen)
                    listener?.onEntryChecked(items[position].id)
                }
            }
            holder.itemView.setOnLongClickListener { view -> showMenu(view, holder); true }
        }
        return holder
    }

    private fun showMenu(view: View, holder: ItemViewHolder) {
        val popup = PopupMenu(view.context, view)
        popup.inflate(R.menu.context_menu_password_list)
        popup.menu.findItem(R.id.context_menu_edit)?.isVisible = false
        popup.menu.findItem(R.id.context_menu_assign)?.isVisible = false
        popup.setOnMenuItemClickListener { menuItem ->
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnMenuItemClickListener false
            val id = items[position].id
            when (menuItem.itemId) {
                R.id.context_menu_show_details -> listener?.onEntryChecked(id)
                R.id.context_menu_archive -> listener?.onEntrySelected(id)
                R.id.context_menu_delete -> listener?.onDeleteRequested(id)
            }
            true
        }
        popup.show()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position], onlyTitle, selectedPosition)
    }
}
