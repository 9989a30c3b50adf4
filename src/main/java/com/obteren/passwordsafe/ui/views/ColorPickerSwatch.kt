/*
 * Shows a colour swatch image inside a grey ripple, with a checkmark that can be shown or hidden.
 * Each constructor goes through initAttributes, which inflates the layout, reads colour, border
 * and the custom/no-colour flags from XML, and then calls setColor and setChecked(false), so a new
 * swatch starts unchecked. The two flags, set only from XML, decide which base drawable setColor
 * tints. Child views are reached through a lazily filled id-to-view cache.
 */
package com.obteren.passwordsafe.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.obteren.passwordsafe.huawei.R
import unnamed.ResourceIds
import unnamed.TintedLayerDrawable
import androidx.core.content.ContextCompat

class ColorPickerSwatch : FrameLayout {
    /**
     * getColor returns this field, which only initAttributes assigns; setColor draws with its
     * argument without storing it here.
     */
    private var color = 0
    private var isCustomColor = false
    private var isNoColor = false

    // Cache to avoid looking up views every time
    private var viewCache: HashMap<Int, View>? = null

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    fun getColor(): Int {
        return color
    }

    /**
     * The checkmark is hidden with GONE, not INVISIBLE, when unchecked.
     */
    fun setChecked(checked: Boolean) {
        if (checked) {
            findCachedView(ResourceIds.checkmarkImage).visibility = VISIBLE
        } else {
            findCachedView(ResourceIds.checkmarkImage).visibility = GONE
        }
    }

    fun setColor(color: Int) {
        // The custom-colour drawable wins when both flags are set; the plain swatch drawable is
        // used when neither is.
        val baseDrawable: Drawable?

        if (isCustomColor) {
            baseDrawable = ContextCompat.getDrawable(context, R.drawable.ic_action_custom_color)
        } else if (isNoColor) {
            baseDrawable = ContextCompat.getDrawable(context, R.drawable.ic_action_nocolor)
        } else {
            baseDrawable = ContextCompat.getDrawable(context, R.drawable.color_picker_swatch)
        }

        // When the drawable can't be loaded, the image keeps whatever it showed before.
        if (baseDrawable != null) {
            val colorDrawable = TintedLayerDrawable(arrayOf(baseDrawable), color)
            val swatchImage = findCachedView(ResourceIds.swatchImage) as ImageView
            // Grey ripple around the tinted drawable, with no mask layer.
            val ripple = RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey)), colorDrawable, null)
            swatchImage.setImageDrawable(ripple)
        }
    }

    private fun initAttributes(context: Context?, attrs: AttributeSet?) {
        color = Color.TRANSPARENT
        // Must come before setColor and setChecked, which look up child views of this layout.
        LayoutInflater.from(context).inflate(R.layout.view_color_picker_swatch, this)
        if (attrs != null) {
            val a = context?.obtainStyledAttributes(attrs, R.styleable.ColorPickerSwatch, 0, 0)
            if (a != null) {
                color = a.getColor(R.styleable.ColorPickerSwatch_swatchColor, Color.TRANSPARENT)
                val hasBorder = a.getBoolean(R.styleable.ColorPickerSwatch_hasBorder, false)

                // The border view keeps the visibility from the layout unless hasBorder is true.
                if (hasBorder) {
                    val borderView: View? = findViewById(R.id.color_picker_border)
                    borderView?.visibility = View.VISIBLE
                }

                isCustomColor = a.getBoolean(R.styleable.ColorPickerSwatch_isCustomColor, false)
                isNoColor = a.getBoolean(R.styleable.ColorPickerSwatch_isNoColor, false)
                a.recycle()
            }
        }
        setColor(color)
        setChecked(false)
    }

    /**
     * The first lookup of an id goes through findViewById and is stored; later lookups return the
     * stored view for as long as this swatch exists.
     */
    private fun findCachedView(id: Int): View {
        // Find from cache
        var view: View? = if (viewCache == null) null else viewCache!![id]
        if (view == null) {
            // Find from UI
            view = findViewById(id)
            // Add to cache
            if (viewCache == null) {
                viewCache = HashMap()
            }
            viewCache!![id] = view
        }
        return view
    }
}
