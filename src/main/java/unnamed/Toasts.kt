package unnamed

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Snackbar messages shown from a fragment, over the SnackbarKt helpers. Nothing is shown while
 * the fragment has no activity.
 */
object Toasts {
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

    fun showWithAction(fragment: Fragment, view: View?, messageId: Int, actionId: Int, action: () -> Unit) {
        val activity = fragment.activity ?: return
        showSnackbar(activity, view, messageId, actionId, action)
    }
}
