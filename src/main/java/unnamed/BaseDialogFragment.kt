package unnamed

import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Dialog fragment shown in the dialog style of the theme chosen in the settings.
 */
open class BaseDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, AppSettings.getDialogFragmentThemeStyle(requireContext()))
    }
}
