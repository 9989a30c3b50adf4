/*
 * Builds the font settings screen with one font row for each name in the Settings_Fonts_Names
 * array, and ties each row by its position to a font name from FontType. Clicking a row updates
 * that row's key and summary, then calls onPreferenceChange, which only asks the list adapter to
 * redraw. Between onStart and onStop the fragment also listens to shared preferences and redraws
 * the list when the passwordColorize key changes.
 */
package unnamed

import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceCategory

import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.appearance.FontPreference

import java.util.ArrayList

public class AppearanceFontsFragment : BasePreferenceFragment(),
    Preference.OnPreferenceChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    public override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_appearance_fonts, rootKey)

        // Set fonts
        val fontList = findPreference<Preference>("fontList") as? PreferenceCategory
        val fontNames: Array<String> = resources.getStringArray(R.array.Settings_Fonts_Names)
        // Copied into a mutable list because the same list is handed to every row's click
        // listener.
        val fontRoles: MutableList<String> = ArrayList<String>(listOf(*fontNames))

        // With no attached context no rows are added, so the category stays as the XML defines it.
        context?.let { ctx ->
            var i = 0
            for (role in fontRoles) {
                val font = FontPreference(ctx)
                // Roles and font names are matched by position. With 5 roles and 3 font names, the
                // 4th and 5th rows get FontType.NORMAL's name instead of failing on a missing
                // index.
                val fontName = FontType.getFontNames().getOrNull(i) ?: FontType.NORMAL.fontName
                font.setFont(fontName, role)
                font.isPersistent = true
                // Each listener keeps its row's index, and that index picks the font name it
                // passes on when clicked.
                font.setOnPreferenceClickListener(FontPreferenceClickListener(i, this, fontRoles, fontList))

                fontList?.addPreference(font)
                i++
            }
        }
    }

    public override fun onPreferenceChange(
        preference: Preference,
        newValue: Any?
    ): Boolean {
        // Redraw fonts list
        val list = getListView()
        val adapter = list?.getAdapter()
        adapter?.notifyDataSetChanged()

        // Returning false means the new value is not stored when this runs as a change listener.
        // The click listener ignores this result.
        return false
    }

    public class FontPreferenceClickListener(
        private val index: Int,
        private val fragment: AppearanceFontsFragment,
        list: MutableList<String>,
        fontList: PreferenceCategory?
    ) : Preference.OnPreferenceClickListener {

        public override fun onPreferenceClick(
            preference: Preference
        ): Boolean {
            (preference as? FontPreference)?.updateKeyAndSummary()

            val fontNames = FontType.getFontNames()
            fragment.onPreferenceChange(
                preference,
                if ((index >= 0) && (index <= fontNames.lastIndex)) {
                    fontNames[index]
                } else {
                    FontType.NORMAL.fontName
                }
            )

            // True marks the click as handled.
            return true
        }
    }

    public override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        if (key == "passwordColorize") {
            val list = getListView()
            val adapter = list?.getAdapter()
            adapter?.notifyDataSetChanged()
        }
    }

    public override fun onStart() {
        super.onStart()
        // Registration here must stay paired with the unregister in onStop, so the listener only
        // runs while the fragment is started.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    public override fun onStop() {
        super.onStop()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    public override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Rows are drawn with no visible separator: the divider is transparent and has zero
        // height.
        setDivider(ColorDrawable(android.graphics.Color.TRANSPARENT))
        setDividerHeight(0)
    }
}
