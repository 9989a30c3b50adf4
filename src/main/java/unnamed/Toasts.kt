package unnamed

import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Short messages of a fragment's screen; long = true shows them for the long duration.
 */
object Toasts {
    fun showToast(fragment: Fragment, resId: Int, long: Boolean = false) {
        val context = fragment.context ?: return
        Toast.makeText(context, resId, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun showInfoToast(fragment: Fragment, resId: Int, long: Boolean = false) = showToast(fragment, resId, long)

    fun showMessage(fragment: Fragment, resId: Int, long: Boolean = false) = showToast(fragment, resId, long)

    fun showError(fragment: Fragment, resId: Int) = showToast(fragment, resId, true)
}
