/*
 * Loads the settings overview from XML and opens the appearance or security screen when its row is
 * tapped, through the hosting PreferencesOverviewActivity.
 */
package unnamed

import android.os.Bundle
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.PreferencesOverviewActivity

class OverviewPreferenceFragment : BasePreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_overview, rootKey)

        findPreference<Preference>("appearance")?.setOnPreferenceClickListener {
            (activity as? PreferencesOverviewActivity)?.showFragment(AppearanceFragment())
            // Returning true marks the click as handled, even when the activity is not a
            // PreferencesOverviewActivity and nothing opens.
            true
        }

        findPreference<Preference>("security")?.setOnPreferenceClickListener {
            (activity as? PreferencesOverviewActivity)?.showFragment(SecurityPreferencesFragment())
            true
        }
    }

    override fun onDestroyView() {
        // Only defers to the base class.
        super.onDestroyView()
    }
}
