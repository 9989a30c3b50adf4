package unnamed

import android.view.View
import android.widget.TextView
import com.obteren.passwordsafe.huawei.R
import java.text.DateFormat

/**
 * Holds the past values the history page lists and whether they are shown in clear; binds one
 * value row (date and value) and passes a long press, which deletes it, to the callbacks.
 */
class HistoryPresenter(private val callbacks: HistoryFragmentCallbacks) {
    var entries: List<DateEntry> = ArrayList()
        private set
    var historyVisible = false
        private set
    var onChanged: (() -> Unit)? = null

    fun showEntries(list: List<DateEntry>) {
        entries = list
    }

    fun setHistoryVisible(visible: Boolean) {
        historyVisible = visible
        onChanged?.invoke()
    }

    fun bindEntry(view: View, index: Int) {
        val entry = entries[index]
        view.findViewById<TextView>(R.id.title).text =
            entry.calendar?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it.time) } ?: ""
        view.findViewById<TextView>(R.id.value).text =
            if (historyVisible) entry.label else PasswordFormatter.getMasqueradedPassword(view.context, entry.label)
        view.setOnLongClickListener {
            callbacks.confirmDelete(entry.kind)
            true
        }
    }
}
