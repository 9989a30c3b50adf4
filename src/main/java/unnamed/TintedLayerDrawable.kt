/*
 * A layer drawable that reapplies a SRC_ATOP colour filter with tintColor on every state change;
 * isStateful returns true so state changes reach onStateChange.
 */
package unnamed

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

class TintedLayerDrawable(layers: Array<Drawable?>, val tintColor: Int) : LayerDrawable(layers) {
    override fun onStateChange(states: IntArray): Boolean {
        super.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        return super.onStateChange(states)
    }

    override fun isStateful(): Boolean {
        return true
    }
}
