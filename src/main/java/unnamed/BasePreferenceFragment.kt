package unnamed

import androidx.preference.PreferenceFragmentCompat

/**
 * Base of the settings screens shown by BasePreferenceActivity.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat()
