/*
 * Lists archived password entries and passes each row's actions to an ArchiveEventListener.
 * Binding fills the title and display name, colors a circle indicator from the categories in the
 * entry's history, and sets click handlers for unarchive, delete and open. Delete first asks for
 * confirmation in a dialog. The list changes only through updateItems, which sends DiffUtil
 * changes to the view.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import unnamed.ResourceIds
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.CircleIndicatorView

class ArchiveListAdapter(items: List<PasswordEntry>?) : RecyclerView.Adapter<ArchiveListAdapter.ArchiveViewHolder>() {
    /**
     * May be null, in which case getItemCount reports zero. The private setter keeps changes going
     * through updateItems, so the list and the change notifications stay in step.
     */
    var items: List<PasswordEntry>? = items
        private set
    var listener: ArchiveEventListener? = null

    class ArchiveViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArchiveViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_archive_list, parent, false)

        return ArchiveViewHolder(view)
    }

    override fun onBindViewHolder(holder: ArchiveViewHolder, position: Int) {
        // getOrNull leaves the row unbound for a null list or an out-of-range position, instead of
        // throwing.
        items?.getOrNull(position)?.let { entry ->
            holder.itemView.context?.let { context ->
                holder.itemView.findViewById<TextView>(ResourceIds.textView1)?.text = entry.getTitle()
                holder.itemView.findViewById<TextView>(ResourceIds.textView2)?.text = entry.getDisplayName()
                // Hidden when the display name is null or empty, so the title stands alone.
                holder.itemView.findViewById<TextView>(ResourceIds.textView2)?.visibility = if (entry.getDisplayName().isNullOrEmpty()) View.GONE else View.VISIBLE

                val indicator = holder.itemView.findViewById<CircleIndicatorView>(ResourceIds.circleIndicator)
                // Looks up the category for each history item and drops unknown categories,
                // missing helpers and color 0. Example: three items where one category is not
                // found and one has color 0 give one color.
                val colors = ArrayList(entry.history.items.mapNotNull { App.getInstance().categoryList?.findById(it.id)?.helper?.color }.filter { it != 0 })
                // fall back to a transparent fill when there are no colors
                if (colors.size == 0) {
                    colors.add(ContextCompat.getColor(context, R.color.transparent))
                }
                indicator.setFillColors(colors)
                indicator.invalidate()

                // Handlers are set again on every bind, so a recycled row acts on the entry it now
                // shows.
                holder.itemView.findViewById<ImageView>(ResourceIds.unarchive)?.setOnClickListener {
                    listener?.onUnarchiveEntry(entry)
                }

                holder.itemView.findViewById<ImageView>(ResourceIds.delete)?.setOnClickListener {
                    // The entry is only passed to onDeleteEntry from the DELETE button; CANCEL has no
                    // action of its own.
                    AlertDialog.Builder(context).apply {
                        setTitle(context.resources.getString(R.string.ConfirmDeletionHeader))
                        setMessage(context.resources.getString(R.string.ConfirmDeletionEntryMessage))
                        setCancelable(true)
                        setPositiveButton(context.resources.getString(R.string.DELETE)) { _, _ ->
                            listener?.onDeleteEntry(entry.entryId)
                        }
                        setNegativeButton(context.resources.getString(R.string.CANCEL), EmptyClickListener)
                    }.create().show()
                }

                holder.itemView.setOnClickListener {
                    listener?.openEntryEditor(entry)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun updateItems(new: List<PasswordEntry>) {
        // DiffUtil compares the incoming list with the current one on the calling thread. The
        // inserts, removals and moves go to this adapter before items is replaced.
        val diffResult = DiffUtil.calculateDiff(EntryDiffCallback(new, items))
        diffResult.dispatchUpdatesTo(this)
        items = new
    }
}
