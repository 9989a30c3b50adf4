/*
 * Shows a map of passwords to counts as a RecyclerView list, and each row gives the colorized
 * password and either its length or its usage count. updateData swaps in a new map and mode and
 * redraws every row. Tapping a row passes the password to the registered listener's
 * showUsageDialog.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

class StatisticsRankingAdapter : RecyclerView.Adapter<StatisticsRankingAdapter.RankingViewHolder>() {

    var items: HashMap<String, Int>? = null
    private var showLength = true
    var listener: OnRankingSelectedListener? = null
        private set

    fun setOnRankingSelectedListener(listener: OnRankingSelectedListener?) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        // Each bind copies the map into a list and takes the entry at this position, so row order
        // follows the HashMap's iteration order; a position past the end binds nothing.
        items?.toList()?.getOrNull(position)?.let { entry ->
            holder.itemView.findViewById<TextView>(ResourceIds.rankText).text =
                PasswordFormatter.colorizeDigits(entry.first, holder.itemView.context)

            holder.itemView.findViewById<TextView>(ResourceIds.rankValue).text =
                if (showLength) {
                    holder.itemView.context.getString(R.string.Statistics_Length, entry.first.length)
                } else {
                    holder.itemView.context.getString(R.string.Statistics_Usages, entry.second)
                }
            holder.itemView.setOnClickListener(RankingClickListener(entry, this, holder))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_statistics_password_ranking, parent, false)
        return RankingViewHolder(itemView)
    }

    @Suppress("UNCHECKED_CAST")
    fun updateData(list: Map<String, Int>?, showLength: Boolean) {
        this.showLength = showLength
        // A map that is not a HashMap becomes null, which leaves the list empty.
        items = list as? HashMap<String, Int>
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    class RankingClickListener(
        private val entry: kotlin.Pair<String, Int>,
        private val adapter: StatisticsRankingAdapter,
        holder: RankingViewHolder
    ): View.OnClickListener {
        override fun onClick(view: View) {
            // The listener is read at click time, so a listener set after binding still receives
            // the click.
            adapter.listener?.showUsageDialog(entry.first)
        }
    }

    class RankingViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
