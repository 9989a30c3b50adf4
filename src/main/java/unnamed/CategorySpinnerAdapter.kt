/*
 * Holds the category list given by updateItems and renders each title into the single TextView of
 * layoutRes, reusing convertView when one is offered.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * The main screen's category spinner: one row per category, showing its title.
 */
class CategorySpinnerAdapter(private val context: Context, private val layoutRes: Int) : BaseAdapter() {
    private var items: List<Category> = ArrayList()

    fun updateItems(newItems: List<Category>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Category? = items.getOrNull(position)

    /**
     * The row id is the category id, so -1 stands both for the all-entries choice and for a
     * position out of range.
     */
    override fun getItemId(position: Int): Long = (items.getOrNull(position)?.id ?: -1).toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        (view as TextView).text = items[position].title
        return view
    }
}
