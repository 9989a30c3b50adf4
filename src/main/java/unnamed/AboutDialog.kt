/*
 * Shows the about screen as a child fragment inside an empty frame: newInstance stores the
 * full-screen choice, onCreate reads it to pick the style, and onViewCreated fills the frame.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.obteren.passwordsafe.huawei.R

/**
 * Shows AboutAppFragment in a dialog, full screen or as a plain dialog.
 */
class AboutDialog : DialogFragment() {

    companion object {
        fun newInstance(fullScreen: Boolean): AboutDialog {
            val dialog = AboutDialog()
            // The choice is kept in the arguments, not in a field, so it survives when the system
            // recreates the dialog.
            dialog.arguments = Bundle().apply { putBoolean("fullScreen", fullScreen) }
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL,
            if (requireArguments().getBoolean("fullScreen")) AppSettings.getDialogFragmentThemeStyle(requireContext())
            else AppSettings.getDialogThemeStyle(requireContext()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        frame.id = R.id.settings
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child fragment manager restores the about fragment itself, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.settings, AboutAppFragment()).commit()
        }
    }
}
