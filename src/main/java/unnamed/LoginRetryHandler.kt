package unnamed

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.obteren.passwordsafe.huawei.R

/**
 * Counts the starts of the login screen since the last wrong password, and offers biometric login
 * in a dialog when it is set up.
 */
object LoginRetryHandler {

    interface Listener {
        fun onAction()
    }

    fun getCount(context: Context): Int = AppSettings.getPreferences(context).getInt("launch_count", 0)

    fun setCount(context: Context, count: Int) {
        AppSettings.getPreferences(context).edit().putInt("launch_count", count).apply()
    }

    fun getLaunchCount(context: Context): Int = getCount(context)

    fun onWrongPassword(context: Context, count: Int) = setCount(context, count)

    /**
     * Counts this start. Returns the shown dialog, or null when biometric login is not set up.
     * The OK button calls the listener.
     */
    fun showDialog(activity: Activity, listener: Listener?): AlertDialog? {
        setCount(activity, getCount(activity) + 1)
        if (activity.isFinishing || !PermissionChecks.hasBiometricPermission(activity) ||
            !KeyStoreHelper.hasStoredCredentials(activity) || !KeyStoreHelper.isFingerprintReady(activity)) {
            return null
        }
        val dialog = AlertDialog.Builder(activity)
            .setMessage(R.string.biometric_description)
            .setPositiveButton(R.string.OK) { _, _ -> listener?.onAction() }
            .setNegativeButton(R.string.CANCEL, null)
            .create()
        dialog.show()
        return dialog
    }
}
