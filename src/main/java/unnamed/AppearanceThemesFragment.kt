/*
 * Builds a theme settings screen with one ThemePreference for each name in the theme-name resource
 * array. After the XML layout loads, four resource arrays are read and paired by index: names,
 * keys, primary colours and secondary colours. The second argument to setTheme is true for every
 * theme except the first. When a theme is clicked, a pro theme without premium status shows a
 * toast. Otherwise the preference updates its key and summary, and a change is emitted on the
 * shared ProStatusBus. Once the view exists, the list dividers are hidden.
 */
package unnamed

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.appearance.ThemePreference

class AppearanceThemesFragment : BasePreferenceFragment() {

    @SuppressLint("SimpleDateFormat")
    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        setPreferencesFromResource(
            R.xml.preferences_appearance_themes,
            rootKey
        )

        val themeListPreference =
            findPreference<Preference>("themeList") as? PreferenceCategory

        val themeArray = resources.getStringArray(R.array.Settings_Spinner_DarkLight_Themes)
        val themeNames = ArrayList(listOf(*themeArray))

        val themeKeyArray = resources.getStringArray(R.array.Settings_Spinner_DarkLight_Themes_Values)
        val themeKeys = ArrayList(listOf(*themeKeyArray))

        val themePrimaryColorKeys = resources.getIntArray(R.array.Settings_Spinner_DarkLight_Themes_Primary_Values)
        val themeSecondaryColorKeys = resources.getIntArray(R.array.Settings_Spinner_DarkLight_Themes_Secondary_Values)

        // With no attached context, no theme preferences are created, and the category keeps only
        // what the XML defines.
        val c = context
        if (c != null) {
            for ((index, name) in themeNames.withIndex()) {
                val preferenceTheme = ThemePreference(c)

                // Arrays are matched by index, and getOrNull passes null rather than throwing when
                // an array is shorter. For example, with five names and four keys, the fifth theme
                // gets a null key.
                preferenceTheme.setTheme(
                    name,
                    index > 0,
                    themeKeys.getOrNull(index),
                    themePrimaryColorKeys.getOrNull(index),
                    themeSecondaryColorKeys.getOrNull(index)
                )
                preferenceTheme.isPersistent = true

                preferenceTheme.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        // Every branch returns true, so the click always counts as handled.
                        val themePreference = preference as? ThemePreference ?: return true

                        if (themePreference.isPro() && !PremiumStatus.isPremium()) {
                            Toasts.showToast(
                                this@AppearanceThemesFragment,
                                R.string.Feature_Only_Available_In_Pro,
                                true
                            )
                        } else {
                            themePreference.updateKeyAndSummary()
                            ProStatusBus.getInstance().emitChange()
                        }
                        return true
                    }
                })
                // If no PreferenceCategory with key themeList exists, the cast above yields null,
                // and each preference is built but never added.
                themeListPreference?.addPreference(preferenceTheme)
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        // A transparent divider with zero height removes the visible gaps between theme rows.
        setDivider(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        setDividerHeight(0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
