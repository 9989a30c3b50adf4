/*
 * Builds the security settings screen from preferences_security and keeps three interval summaries
 * current. On creation it disables clipboard clearing when copy buttons are off and enables the
 * auto-lock and self-destruction entries only for premium users. It also wires the change-password
 * and fingerprint entries to open their screens. While the fragment is started, it listens for
 * shared preference changes and refreshes the summaries on each one.
 */
package unnamed

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.PreferencesOverviewActivity
import com.obteren.passwordsafe.pref.changepassword.ChangePasswordActivity
import com.obteren.passwordsafe.ui.views.BasePreferenceActivity

class SecurityPreferencesFragment : BasePreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_security, rootKey)
        // With copy buttons off, the clipboard-clearing option is greyed out; this fragment does
        // not re-enable it if the setting changes while the screen is open.
        if (!AppSettings.Accessors.getShowCopyButtons(activity)) {
            findPreference<Preference>("clearclipboard")?.isEnabled = false
        }
        findPreference<Preference>("autolock")?.isEnabled = PremiumStatus.isPremium()
        findPreference<Preference>("autolockinterval")?.isEnabled = PremiumStatus.isPremium()
        findPreference<Preference>("autolock_screenoff")?.isEnabled = PremiumStatus.isPremium()
        findPreference<Preference>("selfdestruction")?.isEnabled = PremiumStatus.isPremium()
        findPreference<Preference>("selfdestruction_showtriesleft")?.isEnabled = PremiumStatus.isPremium()
        findPreference<Preference>("selfdestructioninterval")?.isEnabled = PremiumStatus.isPremium()

        findPreference<Preference>("changePassword")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val changePassword = Intent(activity, ChangePasswordActivity::class.java)
            activity?.startActivity(changePassword)
            true
        }
        // The fingerprint screen opens only when the host is a PreferencesOverviewActivity;
        // otherwise the click is still consumed and nothing happens.
        findPreference<Preference>("fingerprint")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            (activity as? PreferencesOverviewActivity?)?.showFragment(FingerprintSettingsFragment())
            true
        }

        updateIntervalSummaries()
    }

    private fun updateIntervalSummaries() {
        // If any of these lookups throws IllegalStateException, the remaining summaries are
        // skipped and the exception is dropped.
        try {
            findPreference<Preference>("clearclipboardinterval")?.setSummary(PasswordFormatter.getClearClipboardIntervalName(activity))
            findPreference<Preference>("autolockinterval")?.setSummary(PasswordFormatter.getAutoLockIntervalName(activity))
            findPreference<Preference>("selfdestructioninterval")?.setSummary(PasswordFormatter.getSelfDestructionIntervalName(activity))
        } catch (e: IllegalStateException) {
            // Ignored
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Any key change refreshes all three summaries, not just the one that changed.
        updateIntervalSummaries()
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with removal in onStop, so the summaries update only while
        // the fragment is started.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
