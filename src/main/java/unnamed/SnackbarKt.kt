/*
 * Offers snackbar helpers that all end in showSnackbarInternal, which shows a long snackbar with
 * white text of up to four lines. The resource-id variants look up strings through the activity.
 * An action button is added only when the action text is non-empty.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.premium.PremiumActivity

fun showUpgradeSnackbar(activity: Activity, view: View?, messageId: Int, withUpgrade: Boolean = false) {
    // When withUpgrade is false the title is null, which becomes empty text, so no button appears
    // and the action does nothing.
    showSnackbar(activity, view, messageId,
            if (withUpgrade) R.string.Upgrade else null,
            object : () -> Unit {
                override fun invoke() {
                    if (withUpgrade) {
                        val intent: Intent = Intent(activity, PremiumActivity::class.java)
                        activity.startActivity(intent)
                    }
                }
            }
    )
}

fun showSnackbar(activity: Activity, view: View?, messageId: Int?, actionTitle: Int?, action: () -> Unit) {
    if (messageId == null) {
        return
    }
    // A null actionTitle is turned into "", which suppresses the action button further down.
    showSnackbarInternal(activity, view, activity.getString(messageId), if (actionTitle == null) "" else activity.getString(actionTitle), action)
}

fun showMessageSnackbar(activity: Activity, view: View?, message: String?) {
    showSnackbarInternal(activity, view, message, null, NoOpAction)
}

fun showSnackbarInternal(activity: Activity, view: View?, message: String?, actionText: String?, action: () -> Unit) {
    // A missing view or message returns quietly without showing anything.
    if (view == null || message == null) {
        return
    }

    val snackbar = Snackbar.make(view,
            message,
            Snackbar.LENGTH_LONG)
    if (actionText != null && actionText.isNotEmpty()) {
        snackbar.setAction(actionText,
                object : View.OnClickListener {
                    override fun onClick(clickedView: View?) {
                        action()
                    }
                }
        )
    }

    val sbView = snackbar.view
    // The safe cast skips the styling if the snackbar's text view is not found.
    val textView = sbView.findViewById<View>(R.id.snackbar_text) as? TextView
    textView?.setTextColor(Color.WHITE)
    textView?.setMaxLines(4)
    snackbar.show()
}
