/*
 * Each instance renders one theme choice as a radio row. The row shows a title, two colour
 * swatches and a "pro" chip. setTheme loads the row's data, replacing nulls with empty or zero
 * values. onBindViewHolder paints the swatches, shows the chip only for pro themes and checks the
 * radio button when the theme key equals the stored dark/light setting. updateKeyAndSummary
 * persists this row's key under "theme_darklight". isPro lets callers read the pro flag.
 */
package com.obteren.passwordsafe.pref.appearance

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.google.android.material.chip.Chip
import com.obteren.passwordsafe.huawei.R
import unnamed.AppSettings
import unnamed.ResourceIds

class ThemePreference : Preference {

    private var title: String = ""
    private var isPro = false
    private var themeKey: String = ""
    /**
     * Colours are ARGB ints, so the default 0 paints a fully transparent swatch.
     */
    private var primaryColor: Int = 0
    private var secondaryColor: Int = 0

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_theme_list
        isSelectable = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.preference_theme_list
        isSelectable = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        layoutResource = R.layout.preference_theme_list
        isSelectable = true
    }

    fun updateKeyAndSummary() {
        // The key is assigned first because persistString saves under the preference's current
        // key.
        key = "theme_darklight"
        summary = themeKey
        persistString(themeKey)
    }

    /**
     * This is the only read access to the pro flag outside the row's own binding.
     */
    fun isPro(): Boolean {
        return isPro
    }

    fun setTheme(
        title: String,
        isPro: Boolean,
        themeKey: String?,
        primaryColor: Int?,
        secondaryColor: Int?
    ) {
        this.title = title
        this.isPro = isPro
        // A null key becomes "". The row is then checked only if the stored theme value is also
        // "".
        this.themeKey = themeKey ?: ""
        this.primaryColor = primaryColor ?: 0
        this.secondaryColor = secondaryColor ?: 0
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val title = holder.itemView.findViewById<CheckedTextView>(ResourceIds.themeTitle)
        title.text = this.title
        // setBackgroundColor takes the raw colour int, not a resource id.
        holder.itemView.findViewById<LinearLayout>(ResourceIds.themePrimaryColor)
            .setBackgroundColor(this.primaryColor)
        holder.itemView.findViewById<LinearLayout>(ResourceIds.themeSecondaryColor)
            .setBackgroundColor(this.secondaryColor)

        if (isPro) {
            holder.itemView.findViewById<Chip>(ResourceIds.themeProTag)
                .visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so non-pro rows reserve no space for the chip.
            holder.itemView.findViewById<Chip>(ResourceIds.themeProTag)
                .visibility = View.GONE
        }

        val radioCheck = holder.itemView.findViewById<RadioButton>(ResourceIds.themeRadioCheck)
        radioCheck.isChecked = this.themeKey == (AppSettings.getThemeDarkLight(context))
    }

}
