/*
 * Fills an ArrayAdapter with the given elements and shows each one's title, in the closed spinner
 * and in its drop-down, with the same layout for both.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.obteren.passwordsafe.adapter.data.ElementsItemData

/**
 * The merge target spinner: the titles of the selected elements.
 */
class ElementsMergeSpinnerAdapter(context: Context, private val resource: Int) : ArrayAdapter<ElementsItemData>(context, resource) {

    fun setItems(items: List<ElementsItemData>) {
        // The earlier items are removed before the new ones are added, so the list is replaced
        // rather than extended.
        clear()
        addAll(items)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = bind(position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = bind(position, convertView, parent)

    private fun bind(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        (view as TextView).text = getItem(position)?.title
        return view
    }
}
