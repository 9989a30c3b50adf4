/*
 * Each instance renders one password-masquerade option as a radio row. setMasquerade stores the
 * title, the subtitle and a numeric mode, and reduces the mode to a "0"/"1" flag. That flag is
 * what gets persisted under "password_masquerade" and what onBindViewHolder compares with the
 * stored setting to check the radio button.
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
import unnamed.ResourceIds

class MasqueradePreference : Preference {

    private var title: String = ""
    private var subtitle: String = ""
    private var masqueradeMode: Int = 0
    /**
     * The default "0" matches the default mode 0 until setMasquerade runs.
     */
    private var masqueradeValue: String = "0"

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_masquerade
        isSelectable = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.preference_masquerade
        isSelectable = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        layoutResource = R.layout.preference_masquerade
        isSelectable = true
    }

    fun updateKeyAndSummary() {
        key = "password_masquerade"
        // The summary keeps the full mode while only the reduced flag is saved; for example, mode
        // 3 gives summary "3" and stored value "1".
        summary = masqueradeMode.toString()
        persistString(masqueradeValue)
    }

    fun setMasquerade(title: String, subtitle: String?, value: Int) {
        this.title = title
        // A null subtitle becomes empty text.
        this.subtitle = subtitle ?: ""
        this.masqueradeMode = value

        // Any non-zero mode is stored as "1"
        if (value == 0) {
            this.masqueradeValue = "0"
        } else {
            this.masqueradeValue = "1"
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val title = holder.itemView.findViewById<CheckedTextView>(ResourceIds.masqueradeTitle)
        title.text = this.title
        val subtitle = holder.itemView.findViewById<CheckedTextView>(ResourceIds.masqueradeSubtitle)
        subtitle.text = this.subtitle

        val radioCheck =
            holder.itemView.findViewById<RadioButton>(ResourceIds.masqueradeRadioCheck)
        // The comparison uses the reduced flag, so every row with a non-zero mode is checked
        // whenever the stored value is "1".
        radioCheck.isChecked = this.masqueradeValue == AppSettings.getPasswordMasquerade(context)
    }
}
