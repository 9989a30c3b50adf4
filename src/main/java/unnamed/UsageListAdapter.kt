/*
 * Lists the titles of the entries given to setEntries as rows built from the layout resource.
 * setEntries replaces the contents and refreshes the list.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.obteren.passwordsafe.huawei.R

/**
 * The entries that use one password, listed by title in the statistics' usage dialog.
 */
class UsageListAdapter(context: Context, private val resource: Int) : ArrayAdapter<PasswordEntry>(context, resource) {

    fun setEntries(entries: List<PasswordEntry>) {
        clear()
        addAll(entries)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when one is given. The layout must contain tvEntry and
        // tvEntrySubtext, and the subtext is always hidden.
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        view.findViewById<TextView>(R.id.tvEntry).text = getItem(position)?.getTitle()
        view.findViewById<TextView>(R.id.tvEntrySubtext).visibility = View.GONE
        return view
    }
}
