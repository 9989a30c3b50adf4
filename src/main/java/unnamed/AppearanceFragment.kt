package unnamed

import unnamed.AppSettings.Accessors
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.PreferencesOverviewActivity
import com.obteren.passwordsafe.ui.views.BasePreferenceActivity

/**
 * Appearance settings screen. It listens for shared-preference changes only between onStart and
 * onStop.
 */
class AppearanceFragment : BasePreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_appearance, rootKey)
    }

    /**
     * Recomputes every summary from the stored values. It runs on resume and after each change, so
     * the summaries stay in step with storage.
     */
    fun bindPreferences() {
        findPreference<Preference>("theme_appearance_type")?.summary =
            PasswordFormatter.getThemeAppearanceName(activity)

        findPreference<Preference>("theme_darklight")?.apply {
            summary = PasswordFormatter.getDarkLightThemeName(activity)
            // Opens the sub-screen only when the host is a PreferencesOverviewActivity. Returning
            // true marks the click as handled either way.
            setOnPreferenceClickListener {
                (activity as? PreferencesOverviewActivity)?.showFragment(AppearanceThemesFragment())
                true
            }
        }

        findPreference<Preference>("password_masquerade")?.apply {
            summary = PasswordFormatter.getMasqueradeTitle(activity)
            setOnPreferenceClickListener {
                (activity as? PreferencesOverviewActivity)?.showFragment(MasqueradeFragment())
                true
            }
        }

        findPreference<Preference>("password_font")?.apply {
            summary = PasswordFormatter.getFontName(activity)
            setOnPreferenceClickListener {
                (activity as? PreferencesOverviewActivity)?.showFragment(AppearanceFontsFragment())
                true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        bindPreferences()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "shownotificationicon") {
            if (!Accessors.getShowNotificationIcon(activity)) {
                ServiceManager.hideNotificationIcon(activity)
            } else {
                ServiceManager.showNotificationIcon(activity)
            }
        } else if (key == "showcategories" || key == "splitscreen") {
            // The change is emitted after the host's subscription is disposed and before it
            // resubscribes, so the host's old subscription never receives it.
            App.getInstance().setCurrentEntry(null)
            (activity as? BasePreferenceActivity)?.disposeSubscription()
            ProStatusBus.getInstance().emitChange()
            (activity as? BasePreferenceActivity)?.subscribeToThemeChanges()
        } else if (key == "theme_appearance_type") {
            ProStatusBus.getInstance().emitChange()
        } else {
            // Every key not matched above falls through to this message.
            App.getInstance().notifyChange(7, 5, null)
        }
        bindPreferences()
    }

    override fun onStart() {
        super.onStart()
        // The `!!` throws if the screen has no SharedPreferences. Changes made while the fragment
        // is stopped are not delivered, but onResume rebinds the summaries.
        preferenceScreen.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        preferenceScreen.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
