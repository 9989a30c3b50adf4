/*
 * Each instance renders one selectable font option in the password-font preference list. A caller
 * first passes the option's font value and title to setFont. onBindViewHolder then draws the row:
 * it sets the title, picks the default or the password typeface for both text views, recolours the
 * subtitle and checks the radio button when this font matches the stored setting.
 * updateKeyAndSummary writes this row's font under "password_font", so rows bound after that show
 * this one as checked.
 */
package com.obteren.passwordsafe.pref.appearance

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckedTextView
import android.widget.RadioButton
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.obteren.passwordsafe.huawei.R
import unnamed.AppSettings
import unnamed.FontType
import unnamed.PasswordFormatter
import unnamed.ResourceIds
import unnamed.TypefaceProvider

class FontPreference : Preference {

    private var title: String = ""
    private var font: String = ""

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_font
        isSelectable = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.preference_font
        isSelectable = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        layoutResource = R.layout.preference_font
        isSelectable = true
    }

    fun updateKeyAndSummary() {
        // The key has to be set before persistString, because Preference saves under its current
        // key.
        key = "password_font"
        summary = font
        persistString(font)
    }

    fun setFont(font: String, title: String) {
        this.title = title
        this.font = font
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val title = holder.itemView.findViewById<CheckedTextView>(ResourceIds.fontTitle)
        title.text = this.title

        // Only the value of FontType.NORMAL gets the default typeface. Any other string, including
        // the empty default before setFont, gets the password typeface.
        if (this.font == FontType.NORMAL.value) {
            holder.itemView.findViewById<CheckedTextView>(ResourceIds.fontTitle).typeface =
                TypefaceProvider.getDefaultTypeface(context)
            holder.itemView.findViewById<CheckedTextView>(ResourceIds.fontTitleSubtitle).typeface =
                TypefaceProvider.getDefaultTypeface(context)
        } else {
            holder.itemView.findViewById<CheckedTextView>(ResourceIds.fontTitle).typeface =
                TypefaceProvider.getPasswordTypeface(context)
            holder.itemView.findViewById<CheckedTextView>(ResourceIds.fontTitleSubtitle).typeface =
                TypefaceProvider.getPasswordTypeface(context)
        }

        val subtitle = holder.itemView.findViewById<CheckedTextView>(ResourceIds.fontTitleSubtitle)
        // The subtitle text comes from the layout itself, not from this class. It is read back and
        // replaced with the output of colorizeDigits, using the already chosen typeface.
        subtitle.text = PasswordFormatter.colorizeDigits(subtitle.text.toString(), holder.itemView.context)

        val radioCheck = holder.itemView.findViewById<RadioButton>(ResourceIds.fontRadioCheck)
        // The check state comes from the stored setting at bind time, not from a field, so it
        // always follows the last persisted choice.
        radioCheck.isChecked = this.font == AppSettings.getPasswordFont(context).value
    }
}
