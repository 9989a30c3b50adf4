package unnamed

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceCategory

import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.appearance.MasqueradePreference

/**
 * Lists one MasqueradePreference for each title in Settings_Masquerade_Titles, and redraws the list
 * when a mode is picked.
 */
class MasqueradeFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_appearance_masquerade, rootKey)

        val masqueradeList = findPreference<Preference>("masqueradeList") as? PreferenceCategory
        val titles: Array<String> = resources.getStringArray(R.array.Settings_Masquerade_Titles)

        context?.let { ctx ->
            for ((i, title) in titles.withIndex()) {
                val masquerade = MasqueradePreference(ctx)
                // The row's index is the stored masquerade value.
                masquerade.setMasquerade(title, null, i)
                masquerade.isPersistent = true
                masquerade.setOnPreferenceClickListener { preference ->
                    (preference as? MasqueradePreference)?.updateKeyAndSummary()

                    // Redraw the list
                    listView?.adapter?.notifyDataSetChanged()
                    true
                }

                masqueradeList?.addPreference(masquerade)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A transparent divider with height 0 removes the lines between rows.
        setDivider(ColorDrawable(android.graphics.Color.TRANSPARENT))
        setDividerHeight(0)
    }
}
