/*
 * Shows a fragment's messages in two ways. The toast members take the fragment's context and do
 * nothing when it has none. The snackbar members need the fragment's activity and pass a view to
 * showUpgradeSnackbar or showSnackbar.
 */
package unnamed

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Short messages of a fragment's screen; long = true shows them for the long duration. The
 * members with a view show a snackbar there through the SnackbarKt helpers.
 */
object Toasts {
    fun showToast(fragment: Fragment, resId: Int, long: Boolean = false) {
        val context = fragment.context ?: return
        Toast.makeText(context, resId, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Same as showToast; the name separates the call sites.
     */
    fun showInfoToast(fragment: Fragment, resId: Int, long: Boolean = false) = showToast(fragment, resId, long)

    fun showMessage(fragment: Fragment, resId: Int, long: Boolean = false) = showToast(fragment, resId, long)

    /**
     * Errors always use the long duration.
     */
    fun showError(fragment: Fragment, resId: Int) = showToast(fragment, resId, true)

    /**
     * Uses the fragment's own root view and never the upgrade variant.
     */
    fun show(fragment: Fragment, messageId: Int) {
        val activity = fragment.activity ?: return
        showUpgradeSnackbar(activity, fragment.view, messageId, false)
    }

    fun showMessage(fragment: Fragment, view: View?, messageId: Int, withUpgrade: Boolean) {
        val activity = fragment.activity ?: return
        showUpgradeSnackbar(activity, view, messageId, withUpgrade)
    }

    fun showNotice(fragment: Fragment, view: View?, messageId: Int) {
        showMessage(fragment, view, messageId, false)
    }

    /**
     * Runs action when the user taps the button labelled actionId.
     */
    fun showWithAction(fragment: Fragment, view: View?, messageId: Int, actionId: Int, action: () -> Unit) {
        val activity = fragment.activity ?: return
        showSnackbar(activity, view, messageId, actionId, action)
    }
}
