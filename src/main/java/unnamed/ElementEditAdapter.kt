/*
 * Shows an entry's visible elements as editable rows in a RecyclerView and writes every edit back
 * into the bound EntryList's Account objects. setSource supplies the list, and each row is a
 * PasswordViewHolder whose text, drag handle, remove, generate and edit controls are wired in
 * onBindViewHolder. getItemCount and onBindViewHolder apply the same filter (not hidden, type
 * known to the catalog), so adapter positions index that filtered view, not the raw list. The edit
 * button opens a type picker through ElementTypeClickListener, and its ElementTypeSelectListener
 * either changes the row's type or shows an upgrade snackbar.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R
import android.content.DialogInterface
import java.util.ArrayList

class ElementEditAdapter(
        private val dragListener: OnStartDragListener?,
        private val passwordGenerator: PositionCallback?
) : RecyclerView.Adapter<PasswordViewHolder>(), ItemTouchHelperAdapter {

    /**
     * Null until setSource is called; while null the adapter reports zero rows and every handler
     * that reaches it does nothing.
     */
    private var source: EntryList? = null

    fun updateItem(item: Account?) {
        item?.let {
            source?.addElement(it)
            // itemCount is read after the add, so the notified position is the new last row; for
            // example, 3 visible rows become 4 and position 3 is notified.
            notifyItemInserted(itemCount - 1)
        }
    }

    /**
     * Picks the anchor view for the upgrade snackbar: R.id.content in split-screen mode, otherwise
     * R.id.entryEditContent. Returns null when the view or its context is null, or when the
     * context is not an Activity.
     */
    private fun findContentView(checkView: View?): View? =
            if (checkView == null || checkView.context == null) {
                null
            } else if (AppSettings.Accessors.getSplitScreen(checkView.context)) {
                (checkView.context as? Activity)?.findViewById(R.id.content)
            } else {
                (checkView.context as? Activity)?.findViewById(R.id.entryEditContent)
            }

    override fun onBindViewHolder(holder: PasswordViewHolder, position: Int) {
        // A position outside 0 until itemCount leaves the holder unbound.
        if (position > -1 && position < itemCount) {
            // only visible elements whose type is still known to the catalog
            val item: Account? = source?.elements
                    ?.filter { !it.isHidden && App.getInstance().catalog?.findById(it.elementId) != null }
                    ?.getOrNull(position)

            item?.let {
                holder.setFieldText(item.value)
                holder.bind(item.elementId)

                // The listener returns false, so the touch still reaches other handlers; only
                // ACTION_DOWN starts a drag.
                holder.itemView.findViewById<FrameLayout>(R.id.move).setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            // A row with no background gets the theme's main_background colour, or
                            // white if obtainStyledAttributes returns null, before the drag
                            // begins.
                            if (holder.itemView.background == null) {
                                val attrs = intArrayOf(R.attr.main_background)
                                val ta = holder.itemView.context.obtainStyledAttributes(attrs)
                                if (ta != null) {
                                    val color = ta.getColor(0, 0)
                                    holder.itemView.setBackgroundColor(color)
                                    ta.recycle()
                                } else {
                                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
                                }
                            }

                            dragListener?.onStartDrag(holder)
                        }
                        return false
                    }
                })

                val listener = ValueTextWatcher(item, holder)
                // The watcher is kept on the holder so that onViewRecycled can call removeWatcher
                // on it.
                holder.textWatcher = listener
                holder.itemView.findViewById<AutoCompleteTextView>(R.id.value).addTextChangedListener(listener)

                holder.itemView.findViewById<ImageButton>(R.id.remove).setOnClickListener {
                    // The element is hidden, not deleted, and getItemCount's filter then drops it
                    // from the rows.
                    item.isHidden = true
                    source?.renumberOrder()
                    if (AppSettings.Accessors.getSplitScreen(holder.itemView.context)) {
                        notifyDataSetChanged()
                    } else {
                        notifyItemRemoved(holder.adapterPosition)
                    }

                }

                holder.itemView.findViewById<ImageButton>(R.id.generatePassword).setOnClickListener {
                    // This passes the index in the full element list, which also counts hidden
                    // elements, not the adapter position. It is -1 when there is no source or the
                    // item is not found.
                    passwordGenerator?.onPosition(source?.getElements()?.indexOf(item) ?: -1)
                }

                holder.itemView.findViewById<ImageButton>(R.id.edit).setOnClickListener(ElementTypeClickListener(this, item, holder))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PasswordViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_contentelement_edit, parent, false)

        return PasswordViewHolder(v).apply {
            // The holder is given the password generator callback once, when it is created, not on
            // each bind.
            handleEvent(passwordGenerator)
        }
    }

    override fun onViewRecycled(holder: PasswordViewHolder) {
        // The pending subscription is disposed and cleared, and the watcher is removed, before the
        // holder can be reused for another item.
        holder.pendingSubscription?.dispose()
        holder.pendingSubscription = null
        holder.removeWatcher()
        super.onViewRecycled(holder)
    }

    /**
     * Must keep the same filter as onBindViewHolder, or positions and counts would disagree.
     */
    override fun getItemCount(): Int = source?.let { s -> s.elements?.filter { !it.isHidden && App.getInstance().catalog?.findById(it.elementId) != null }?.toList()?.size } ?: 0

    fun setSource(entryList: EntryList?) {
        source = entryList
        notifyDataSetChanged()
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (source != null) {
            source?.renumberOrder()

            // Adapter positions start at 0, but swapOrder is given them plus one; for example,
            // dragging row 0 to row 2 swaps orders 1 and 3, after renumberOrder has rebuilt the
            // order values.
            source?.swapOrder(fromPosition + 1, toPosition + 1)

            notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {}

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
    }

    class ValueTextWatcher(private val account: Account,
                           private val holder: PasswordViewHolder) : TextWatcher {
        /**
         * The whole text is copied from the row's field on every change; any exception is only
         * logged, and only when isUnsupported() is true.
         */
        override fun afterTextChanged(s: Editable?) {
            try {
                account.value = holder.itemView.findViewById<AutoCompleteTextView>(R.id.value).text.toString()
            } catch (e: Exception) {
                if (AppSettings.Accessors.isUnsupported()) {
                    DebugLog.log(holder.itemView.context, Log.getStackTraceString(e))
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    class ElementTypeClickListener(val adapter: ElementEditAdapter,
                                   private val account: Account,
                                   private val holder: PasswordViewHolder
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            val items = java.util.ArrayList<String>()
            val catalog = App.getInstance().catalog
            val entry = App.getInstance().currentEntry

            if (catalog == null || entry == null) {
                return
            }

            // Stays -1 when the current type is not in the list, so the dialog opens with no item
            // checked.
            var allowed = -1

            if (PremiumStatus.isPro()) {
                items.addAll(catalog.elements.mapIndexed { index, dataElement ->
                    if (dataElement.id == account.elementId) {
                        allowed = index
                    }

                    dataElement.name
                })
            } else {
                // Free users see only the first four catalog names in catalog order. For example,
                // with six types and the row's type at index 5, items holds four names and allowed
                // stays -1.
                for (element in catalog.elements) {
                    items.add(element.name)
                    if (element.id == account.elementId) {
                        allowed = items.size - 1
                    }

                    if (items.size == 4) { //free users can only use 4 elements
                        break
                    }
                }
            }

            val ab = AlertDialog.Builder(holder.itemView.context)

            ab.setTitle(holder.itemView.context.resources.getString(R.string.PasswordEntry_EditElement))
            ab.setCancelable(true)
            ab.setSingleChoiceItems(items.toTypedArray(), allowed,
                    ElementTypeSelectListener(this, catalog, items, entry))

            val alert = ab.create()

            alert.show()
        }

        class ElementTypeSelectListener(private val clickListener: ElementTypeClickListener,
                                        private val catalog: Catalog,
                                        private val items: ArrayList<String>,
                                        private val entry: PasswordEntry
        ) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, whichButton: Int) {
                // The choice is mapped back to a catalog element by its displayed name, not by its
                // index.
                val dataElement = catalog.findByName(items[whichButton])
                if (dataElement != null) {
                    // For non-pro users, when findByElementId finds that type already in the
                    // current entry, the row is left unchanged and a snackbar is shown instead.
                    if (!PremiumStatus.isPro() && entry.elements.findByElementId(dataElement.id, false) != null) {
                        (clickListener.holder.itemView.context as? Activity)?.let {
                            showUpgradeSnackbar(
                                    it,
                                    clickListener.adapter.findContentView(clickListener.holder.itemView),
                                    R.string.PasswordEntry_Cant_Use_Duplicate_NonPro,
                                    false)
                        }
                    } else {
                        clickListener.account.elementId = dataElement.id
                        clickListener.holder.bind(clickListener.account.elementId)
                    }
                }

                // The dialog is dismissed in every case, including when no catalog element matches
                // the name.
                dialog.dismiss()
            }
        }

    }
}
