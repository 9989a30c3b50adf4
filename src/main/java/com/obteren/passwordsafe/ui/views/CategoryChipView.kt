/*
 * Shows one stored category as a Material chip, or a "without category" label when given null, and
 * can offer a close icon that reports the category id and then hides the chip. Every constructor
 * runs initChip, which applies the shared styling and connects the close-icon click to the
 * listener stored by setOnCategoryRemoveListener. Text, background and text colour are only filled
 * in by setCategory, and categoryId stays -1 until then. The close click reads categoryId when it
 * fires, so it reports whatever setCategory stored last.
 */
package com.obteren.passwordsafe.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import com.google.android.material.chip.Chip
import com.obteren.passwordsafe.huawei.R
import unnamed.StoredCategory
import unnamed.PasswordStrengthColors
import unnamed.TypefaceProvider
import androidx.core.content.ContextCompat

class CategoryChipView : Chip {
    /**
     * Id handed to the remove listener: the category's id, or -1 for the "no category" chip and
     * before setCategory runs.
     */
    private var categoryId = 0
    /**
     * While this is null, clicking the close icon still hides the chip but notifies no one.
     */
    private var removeListener: CategoryRemoveListener? = null

    interface CategoryRemoveListener {
        fun onCategoryRemove(categoryId: Int)
    }

    constructor(context: Context) : super(context) {
        initChip()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initChip()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initChip()
    }

    /**
     * Collects the background into colors, which holds at most one entry, then picks white or
     * black text and, for a real category with allowRemove set, a matching close-icon tint.
     */
    fun setCategory(category: StoredCategory?, allowRemove: Boolean = false) {
        val colors = ArrayList<Int>()
        if (category == null) {
            // Cat: None
            this.categoryId = -1
            this.text = this.resources.getString(R.string.PasswordList_Category_Without)
            // Reads the theme's main_background colour, with 0 when the attribute holds no colour;
            // the transparent resource is used only if no array is returned.
            val array: TypedArray? = context.obtainStyledAttributes(intArrayOf(R.attr.main_background))
            if (array != null) {
                colors.add(array.getColor(0, 0))
                array.recycle()
            } else {
                colors.add(ContextCompat.getColor(context, android.R.color.transparent))
            }
            // The "no category" chip gets no close icon, so it can never be removed through the
            // listener.
            this.closeIcon = null
            this.isCloseIconVisible = false
        } else {
            // Chip with Cat
            this.categoryId = category.id
            this.text = category.name
            // A helper colour of exactly 0 means "use the theme's card background" rather than a
            // literal transparent colour; any other value is used as the chip colour directly.
            if (category.helper != null && category.helper?.color == 0) {
                // Cat with Theme Background
                val array: TypedArray? = context.obtainStyledAttributes(intArrayOf(R.attr.cardBackground_Color))
                if (array != null) {
                    colors.add(array.getColor(0, 0))
                    array.recycle()
                } else {
                    colors.add(ContextCompat.getColor(context, android.R.color.transparent))
                }
            } else if (category.helper != null) {
                // Cat with Custom Background
                colors.add(category.helper!!.color)
            }
        }
        // The first collected colour becomes the chip's background in every state.
        this.chipBackgroundColor = ColorStateList.valueOf(colors[0])

        // Chose text color
        val isDarkBackground = category?.helper?.let { it.color != 0 && PasswordStrengthColors.isDarkColor(it.color) } == true
        // For a real category the text colour follows only whether the helper colour is dark, even when the
        // theme background was used. Only the "no category" chip measures its own background.
        val isLightText = isDarkBackground || (category == null && PasswordStrengthColors.isDarkColor(colors[0]))

        if (isLightText) {
            this.setTextColor(ContextCompat.getColor(context, R.color.white))
            // `and` evaluates both sides; the close icon is shown only for a real category with
            // allowRemove true, with its tint following the same light/dark choice as the text.
            if ((category != null) and allowRemove) {
                this.closeIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.iconcolor_dark))
                this.isCloseIconVisible = true
            }
        } else {
            this.setTextColor(ContextCompat.getColor(context, R.color.black))
            if ((category != null) and allowRemove) {
                this.closeIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.iconcolor_light))
                this.isCloseIconVisible = true
            }
        }
    }

    fun setOnCategoryRemoveListener(eventListener: CategoryRemoveListener) {
        this.removeListener = eventListener
    }

    private fun initChip() {
        categoryId = -1

        // Called from every constructor: sets elevation, medium text appearance, the default
        // typeface and end ellipsis, and makes the chip itself non-clickable.
        this.elevation = resources.getDimensionPixelSize(R.dimen.default_elevation).toFloat()
        this.setTextAppearanceResource(R.style.TextAppearance_AppCompat_Medium)
        this.typeface = TypefaceProvider.getDefaultTypeface(context)
        this.isClickable = false
        this.ellipsize = TextUtils.TruncateAt.END

        // The listener gets the id before the chip hides itself, so it can act on the category
        // while the chip is still laid out.
        this.setOnCloseIconClickListener {
            this.removeListener?.onCategoryRemove(categoryId)
            this.visibility = GONE
        }
    }

}
