/*
 * Extension property that gives a ViewHolder the Context of its item view.
 */
package unnamed

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

val RecyclerView.ViewHolder.context: Context
    get() = itemView.context
