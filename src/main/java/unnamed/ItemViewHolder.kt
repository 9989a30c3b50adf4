/*
 * Fills one password list row with the entry's title, optional subtitle, category colour
 * indicator, favourite icon and activated state. The four child views are looked up once at
 * construction and any of them may be missing, so bind checks each one before use. Callers pass
 * the category mode and the currently selected position with every bind.
 */
package unnamed

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.CircleIndicatorView

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView?
    private val subtitleView: TextView?
    private val indicatorView: CircleIndicatorView?
    private val favoriteView: ImageView?

    init {
        titleView = view.findViewById(R.id.textView1)
        indicatorView = view.findViewById(R.id.circleIndicator)
        subtitleView = view.findViewById(R.id.textView2)
        favoriteView = view.findViewById(R.id.favorizeItem)
    }

    fun bind(item: PasswordListItem, newCategorySemantics: Boolean, selectedPosition: Int) {
        if (titleView != null) {
            titleView.text = item.name
        }
        // With newCategorySemantics the subtitle is always hidden; otherwise it is shown only when
        // the item's subtitle is non-empty.
        if (!newCategorySemantics) {
            val subtitle = item.subtitle
            if (subtitleView != null) {
                subtitleView.text = subtitle
            }
            if (subtitleView != null) {
                subtitleView.visibility =
                    if (TextUtils.isEmpty(subtitle)) View.GONE else View.VISIBLE
            }
        } else {
            if (subtitleView != null) {
                subtitleView.visibility = View.GONE
            }
        }
        if (indicatorView != null) {
            val indicatorColors = item.categoryColors
            // An entry with no category colours gets one transparent colour added to that list, so
            // the indicator still receives one fill colour.
            if (indicatorColors.size == 0) indicatorColors.add(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.transparent
                )
            )
            indicatorView.setFillColors(indicatorColors)
            indicatorView.invalidate()
        }

        // only highlight selected item when split screen is active
        if (AppSettings.getSplitScreen(itemView.context)) {
            // -1 means nothing is selected; otherwise only the row whose current layout position
            // equals selectedPosition is activated, e.g. selectedPosition 3 activates only the row
            // at layout position 3.
            itemView.isActivated = selectedPosition != -1 && selectedPosition == layoutPosition
        }

        // favorize item?
        if (favoriteView != null) {
            favoriteView.visibility = if (item.isFavorized) View.VISIBLE else View.GONE
        }
    }
}
