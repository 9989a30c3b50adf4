package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

/**
 * The notes tab's cards: a title and a text, each hidden when empty.
 */
class NotesAdapter : RecyclerView.Adapter<NotesAdapter.NoteViewHolder>() {

    class NoteViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<NoteItem> = ArrayList()

    fun updateItems(newItems: List<NoteItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder =
        NoteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notes_list, parent, false))

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val item = items[position]
        val title = holder.itemView.findViewById<TextView>(R.id.notesTitle)
        title.text = item.title
        title.visibility = if (item.title.isEmpty()) View.GONE else View.VISIBLE
        val subtitle = holder.itemView.findViewById<TextView>(R.id.notesSubtitle)
        subtitle.text = item.subtitle
        subtitle.visibility = if (item.subtitle.isEmpty()) View.GONE else View.VISIBLE
    }
}
