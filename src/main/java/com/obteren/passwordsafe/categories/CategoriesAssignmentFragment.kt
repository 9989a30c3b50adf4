/*
 * Builds the checklist of password entries for one category. populateItems turns each entry of the
 * app-wide entry list into an AssignmentItem with a title, an optional subtitle and a selection
 * state. The RecyclerView adapter made in onCreateView is given the same items list. The owning
 * activity reads the public adapter when saving.
 */
package com.obteren.passwordsafe.categories

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.obteren.passwordsafe.huawei.R
import kotlinx.android.synthetic.main.fragment_categories_assignment.view.*
import unnamed.App
import unnamed.CategoryAssignmentAdapter
import unnamed.AssignmentItem
import unnamed.PasswordEntry

class CategoriesAssignmentFragment : Fragment() {

    /**
     * The list is cleared and refilled in place, never reassigned, and it is the list handed to
     * the adapter.
     */
    private val items = ArrayList<AssignmentItem>()
    var adapter: CategoryAssignmentAdapter? = null
        private set

    /**
     * Returns without touching the list when any global list is not loaded, the context is null,
     * or categoryId is -1 or below.
     */
    fun populateItems(c: Context?, categoryId: Int, selectAll: Boolean, deselectAll: Boolean) {
        val entries = App.getInstance().entryList
        val categories = App.getInstance().categoryList
        val fieldDefs = App.getInstance().catalog

        if (categories == null || entries == null || fieldDefs == null || c == null || categoryId <= -1) return

        items.clear()

        // Rows follow the order given by PasswordEntry.comparatorFor(0).
        for (entry in entries.getSortedEntries(PasswordEntry.comparatorFor(0))) {
            val item = AssignmentItem()
            item.id = entry.entryId
            item.title = entry.getTitle()
            item.subtitle = ""
            // The subtitle stays empty when there is no first element, no matching field
            // definition, or the field is handled as a password, so password values are not
            // listed.
            val first = entry.elements.getElementAt(0)

            if (first != null) {
                val definition = fieldDefs.findById(first.elementId)
                if (definition != null && !definition.isHandleAsPasswordField) {
                    item.subtitle = first.value
                }
            }

            // Example: for an entry whose history contains categoryId, the flags (false, false)
            // give true and (false, true) give false; (true, false) gives true for every entry.
            item.isSelected = selectAll || (entry.history.contains(categoryId) && !deselectAll)

            items.add(item)
        }

        // Before onCreateView the adapter is null, and the filled list is shown once the adapter
        // is created.
        adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.window?.setBackgroundDrawable(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_categories_assignment, container, false)
        adapter = CategoryAssignmentAdapter(items)

        rootView?.listCategorieAssignment?.setHasFixedSize(true)
        rootView?.listCategorieAssignment?.layoutManager = LinearLayoutManager(activity)
        rootView?.listCategorieAssignment?.adapter = adapter

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
