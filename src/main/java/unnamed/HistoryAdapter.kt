package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

/**
 * The history list: each header (a password field's name) is followed by its values, which the
 * presenter holds from the header's start index up to the next header's.
 */
class HistoryAdapter(private val presenter: HistoryPresenter, private val headerLayout: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class Header(val startIndex: Int, val title: String, val first: Boolean)

    private class Holder(view: android.view.View) : RecyclerView.ViewHolder(view)

    private var headers: Array<Header> = arrayOf()
    // Each row: the header index for a header row, or -1 - entry index for a value row.
    private var rows = ArrayList<Int>()

    init {
        presenter.onChanged = { notifyDataSetChanged() }
    }

    fun setItems(items: Array<Header>) {
        headers = items
        rows = ArrayList()
        val count = presenter.entries.size
        for (i in headers.indices) {
            rows.add(i)
            val end = if (i + 1 < headers.size) headers[i + 1].startIndex else count
            for (e in headers[i].startIndex until end) rows.add(-1 - e)
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (rows[position] >= 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) headerLayout else R.layout.item_history_list
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (row >= 0) {
            holder.itemView.findViewById<TextView>(R.id.tvTimestamp).text = headers[row].title
        } else {
            presenter.bindEntry(holder.itemView, -1 - row)
        }
    }
}
