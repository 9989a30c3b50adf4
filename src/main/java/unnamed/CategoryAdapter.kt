/*
 * Shows Category items as coloured cards and routes taps to the assignment, edit and delete
 * actions. Listeners are set once per holder in onCreateViewHolder and look the item up by adapter
 * position at tap time, so they follow rebinding; onBindViewHolder only sets texts and colours.
 * Deleting goes through the stored category in App, reloads the session data, drops the tile from
 * items and then notifies App.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.categories.CategoriesAddEditActivity
import com.obteren.passwordsafe.categories.CategoriesAssignmentActivity
import com.obteren.passwordsafe.huawei.R

/**
 * The tiles of the category management screen. A tap opens the entry assignment of the category;
 * a long tap offers assign, edit and delete.
 */
class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A plain property: assigning a new list does not notify the adapter by itself.
     */
    var items: List<Category> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category_overviewlist_tile, parent, false))
        val cardView = holder.itemView.findViewById<CardView>(R.id.cvTileContent)
        cardView.setOnClickListener {
            // A null lookup, such as a holder without a position, makes the tap do nothing.
            itemAt(holder)?.let { openAssignment(holder.itemView, it) }
        }
        cardView.setOnLongClickListener { view ->
            val item = itemAt(holder) ?: return@setOnLongClickListener false
            val popup = PopupMenu(view.context, view)
            popup.inflate(R.menu.context_menu_category)
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.context_menu_assign -> openAssignment(view, item)
                    R.id.context_menu_edit -> openEdit(view, item)
                    R.id.context_menu_delete -> confirmDelete(view, item)
                }
                // Returning true consumes the menu click.
                true
            }
            popup.show()
            // Consuming the long press keeps a plain click from following it.
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        val title = holder.itemView.findViewById<TextView>(R.id.tvCatElementTitle1)
        val subtitle = holder.itemView.findViewById<TextView>(R.id.tvCatElementTitle2)
        title.text = item.name
        subtitle.text = item.countText
        // Without a colour of its own the tile takes the theme's default background.
        val bgColor = if (item.color != 0) item.color else ContextCompat.getColor(context,
                if (AppSettings.isLightTheme(context)) R.color.category_tile_background_light else R.color.category_tile_background_dark)
        holder.itemView.findViewById<CardView>(R.id.cvTileContent).setCardBackgroundColor(bgColor)
        // Text contrast follows the final background, the category colour or the theme default: a
        // dark background gets white text, a light one black.
        val textColor = ContextCompat.getColor(context, if (PasswordStrengthColors.isDarkColor(bgColor)) R.color.white else R.color.black)
        title.setTextColor(textColor)
        subtitle.setTextColor(textColor)
    }

    override fun getItemCount(): Int = items.size

    /**
     * adapterPosition is -1 when the holder has no bound position, which getOrNull turns into
     * null.
     */
    private fun itemAt(holder: ViewHolder): Category? = items.getOrNull(holder.adapterPosition)

    private fun openAssignment(view: View, item: Category) {
        val intent = Intent(view.context, CategoriesAssignmentActivity::class.java)
        // The category id is sent under category_id, the same key the edit intent uses.
        intent.putExtra("category_id", item.id)
        view.context.startActivity(intent)
    }

    private fun openEdit(view: View, item: Category) {
        val intent = Intent(view.context, CategoriesAddEditActivity::class.java)
        intent.putExtra("edit", true)
        intent.putExtra("category_id", item.id)
        intent.putExtra("category_color", item.color)
        // Request code 1 is the one CategoriesActivity answers with its snackbar.
        (view.context as? Activity)?.startActivityForResult(intent, 1)
    }

    private fun confirmDelete(view: View, item: Category) {
        val context = view.context
        AlertDialog.Builder(context)
                .setTitle(R.string.ConfirmDeletionHeader)
                .setMessage(R.string.ConfirmDeletionCategoryMessage)
                .setPositiveButton(R.string.DELETE) { _, _ -> delete(view, item) }
                .setNegativeButton(R.string.CANCEL, null)
                .show()
    }

    private fun delete(view: View, item: Category) {
        val context = view.context
        val dbHelper = DatabaseHelper.getInstance(context)
        // The stored category is looked up by id in App's list. If that list is missing or lacks
        // the id, nothing is deleted.
        val category = App.getInstance().categoryList?.findById(item.id) ?: return
        // A non-zero result from deleteCategory counts as failure and leaves the tiles and App
        // untouched.
        if (category.deleteCategory(dbHelper) != 0) return
        // Categories and entries are read again, so no entry keeps the deleted category.
        CategoryRepository.refresh(context)
        // filter builds a new list, so the list the caller assigned is not changed.
        items = items.filter { it.id != item.id }
        notifyDataSetChanged()
        // App is notified only after the tile is gone, with the removed category id as the last
        // argument.
        App.getInstance().notifyChange(2, 1, item.id)
    }
}
