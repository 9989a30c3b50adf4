package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

/**
 * Shows categories as coloured tiles and reports tile clicks with the category id and position.
 */
class CategoryTileAdapter : RecyclerView.Adapter<CategoryTileAdapter.CategoryViewHolder>() {

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<Category> = ArrayList()
    private var tileClickListener: OnTileClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.item_category_overviewlist_tile, parent, false)
        val holder = CategoryViewHolder(view)

        // The click listener is attached once per holder, so the position is read at click time
        // and bounds-checked to ignore an index outside items.
        val cardView = holder.itemView.findViewById<androidx.cardview.widget.CardView>(ResourceIds.cvTileContent)
        cardView.setOnClickListener {
            if (holder.adapterPosition > -1 && holder.adapterPosition < items.size) {
                val data: Category = items[holder.adapterPosition]
                tileClickListener?.onTileClick(data.id, holder.adapterPosition)
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        if (position > -1 && position < items.size) {
            val data: Category = items[position]
            val context = holder.itemView.context

            val tvTitle1: TextView = holder.itemView.findViewById(ResourceIds.tvCatElementTitle1)
            tvTitle1.text = data.title
            val tvTitle2: TextView = holder.itemView.findViewById(ResourceIds.tvCatElementTitle2)
            // The literal "not found" marks a missing subtitle, which hides the second line
            // instead of showing that text.
            if (data.subtitle != "not found") {
                tvTitle2.visibility = View.VISIBLE
                tvTitle2.text = data.subtitle
            } else {
                tvTitle2.visibility = View.GONE
            }

            val cardView: CardView = holder.itemView.findViewById(ResourceIds.cvTileContent)
            var bgColor: Int
            var isLightText: Boolean

            // A color of 0 means the category has no color of its own, so a theme default is used.
            if (data.color != 0) {
                // Use category background color if avaible
                bgColor = data.color
                isLightText = data.isLightText
            } else {
                // Use default background color if no special category color is selected
                if (AppSettings.isLightTheme(context)) {
                    bgColor = ContextCompat.getColor(context, R.color.category_tile_background_light)
                    isLightText = false
                } else {
                    bgColor = ContextCompat.getColor(context, R.color.category_tile_background_dark)
                    isLightText = true
                }
            }
            cardView.setCardBackgroundColor(bgColor)

            // Get our black and white colors
            val colorBlack = ContextCompat.getColor(context, R.color.black)
            val colorWhite = ContextCompat.getColor(context, R.color.white)

            // Get the text color and the shadow color based on the scheme
            val textColor = if (isLightText) colorWhite else colorBlack
            // The shadow is always the opposite of the text color to keep the title readable on
            // any background.
            val shadowColor = if (isLightText) colorBlack else colorWhite

            tvTitle1.setTextColor(textColor)
            tvTitle1.setShadowLayer(1f, 1f, 1f, shadowColor)

            tvTitle2.setTextColor(textColor)
            tvTitle2.setShadowLayer(1f, 1f, 1f, shadowColor)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Submit a new list of Items to show in the layout.
     * @param data The list to be shown
     * */
    fun submitItems(data: List<Category>) {
        // The diff is worked out between the incoming list and the current items before items is
        // replaced by data.
        val result = DiffUtil.calculateDiff(ListDiffCallback(data, this.items))
        result.dispatchUpdatesTo(this)
        this.items = data
    }

    interface OnTileClickListener {
        /**
         * Get notified when a category tile was clicked.
         * @param categoryId The category id that is asociated with the tile
         * @param position The position of the clicked item
         * */
        fun onTileClick(categoryId: Int, position: Int)
    }

    /**
     * Set the listener for tile clicks.
     * @param listener The listener to be notified
     * */
    fun setTileClickListener(listener: OnTileClickListener?) {
        this.tileClickListener = listener
    }
}
