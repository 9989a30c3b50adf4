/*
 * Shows a non-clickable Material chip with the fixed "without images" label on the theme's main
 * background colour. The text is white when PasswordStrengthColors.isDarkColor finds that colour
 * dark and black otherwise. All three constructors repeat the same setup, so a styling change has
 * to be made in each of them. No close icon or listener is ever set.
 */
package com.obteren.passwordsafe.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import com.google.android.material.chip.Chip
import com.obteren.passwordsafe.huawei.R
import unnamed.PasswordStrengthColors
import unnamed.TypefaceProvider
import androidx.core.content.ContextCompat

class NoImageChipView : Chip {

    /**
     * Code-created chip; the XML constructors below repeat the same steps.
     */
    constructor(context: Context?) : super(context) {
        this.text = this.resources.getString(R.string.PasswordEntry_WithoutImages)
        this.elevation = resources.getDimensionPixelSize(R.dimen.default_elevation).toFloat()
        this.setTextAppearanceResource(R.style.TextAppearance_AppCompat_Medium)
        this.typeface = TypefaceProvider.getDefaultTypeface(this.context)
        this.ellipsize = TextUtils.TruncateAt.END

        // Reads the theme's main_background colour, with 0 when the attribute holds no colour; the
        // transparent resource is used only if no array is returned.
        val array: TypedArray? = this.context.obtainStyledAttributes(intArrayOf(R.attr.main_background))
        val backgroundColor1: Int
        if (array != null) {
            backgroundColor1 = array.getColor(0, 0)
            array.recycle()
        } else {
            backgroundColor1 = ContextCompat.getColor(this.context, android.R.color.transparent)
        }

        // The chip doesn't react to taps itself.
        this.isClickable = false
        this.chipBackgroundColor = ColorStateList.valueOf(backgroundColor1)
        // Text colour follows the same background colour the chip uses, so label and background
        // always match.
        if (PasswordStrengthColors.isDarkColor(backgroundColor1)) {
            this.setTextColor(ContextCompat.getColor(this.context, R.color.white))
        } else {
            this.setTextColor(ContextCompat.getColor(this.context, R.color.black))
        }

    }

    /**
     * XML constructor; same label, styling and colour choice as the code-created chip.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.text = this.resources.getString(R.string.PasswordEntry_WithoutImages)
        this.elevation = resources.getDimensionPixelSize(R.dimen.default_elevation).toFloat()
        this.setTextAppearanceResource(R.style.TextAppearance_AppCompat_Medium)
        this.typeface = TypefaceProvider.getDefaultTypeface(this.context)
        this.ellipsize = TextUtils.TruncateAt.END

        val array: TypedArray? = this.context.obtainStyledAttributes(intArrayOf(R.attr.main_background))
        val backgroundColor1: Int
        if (array != null) {
            backgroundColor1 = array.getColor(0, 0)
            array.recycle()
        } else {
            backgroundColor1 = ContextCompat.getColor(this.context, android.R.color.transparent)
        }

        this.isClickable = false
        this.chipBackgroundColor = ColorStateList.valueOf(backgroundColor1)
        if (PasswordStrengthColors.isDarkColor(backgroundColor1)) {
            this.setTextColor(ContextCompat.getColor(this.context, R.color.white))
        } else {
            this.setTextColor(ContextCompat.getColor(this.context, R.color.black))
        }
    }

    /**
     * XML constructor with a style attribute; repeats the same setup.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.text = this.resources.getString(R.string.PasswordEntry_WithoutImages)
        this.elevation = resources.getDimensionPixelSize(R.dimen.default_elevation).toFloat()
        this.setTextAppearanceResource(R.style.TextAppearance_AppCompat_Medium)
        this.typeface = TypefaceProvider.getDefaultTypeface(this.context)
        this.ellipsize = TextUtils.TruncateAt.END

        val array: TypedArray? = this.context.obtainStyledAttributes(intArrayOf(R.attr.main_background))
        val backgroundColor1: Int
        if (array != null) {
            backgroundColor1 = array.getColor(0, 0)
            array.recycle()
        } else {
            backgroundColor1 = ContextCompat.getColor(this.context, android.R.color.transparent)
        }

        this.isClickable = false
        this.chipBackgroundColor = ColorStateList.valueOf(backgroundColor1)
        if (PasswordStrengthColors.isDarkColor(backgroundColor1)) {
            this.setTextColor(ContextCompat.getColor(this.context, R.color.white))
        } else {
            this.setTextColor(ContextCompat.getColor(this.context, R.color.black))
        }
    }
}
