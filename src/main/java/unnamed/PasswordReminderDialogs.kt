/*
 * Periodically asks the user to re-enter the master password and warns when the entry does not
 * match. showReminder reads an enabled flag and the last check time from preferences and builds a
 * non-cancelable dialog once more than 28 days have passed. Both buttons store the current time as
 * the new last check, so the reminder is postponed either way. Confirming also compares the entry
 * with the session password and, on a mismatch, opens a second dialog that offers to open the
 * change-password screen.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.changepassword.ChangePasswordActivity
import java.net.URLEncoder
import java.util.Date

class PasswordReminderDialogs {
    companion object {
        /**
         * Returns the built dialog, or null when activity is null or the reminder is disabled or
         * not yet due; the dialog is shown only while the activity is not finishing.
         */
        fun showReminder(activity: Activity?): Dialog? {
            var result: Dialog? = null

            if (activity == null) {
                return result
            }

            // reminder enabled?
            if (isReminderEnabled(activity)) {
                // send reminder when last check time isn't 0 and more than 28 days in the past
                val lastCheckTime = getLastCheckTime(activity)
                val now = Date().time
                val deltaMillis = now - lastCheckTime
                // A stored time of 0 never triggers. The limit is 28 days, or 2,419,200,000 ms, so
                // a last check 29 days ago shows the dialog and one 27 days ago does not.
                if (lastCheckTime > 0 && deltaMillis > 1000L * 60L * 60L * 24L * 28L) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(activity.resources.getString(R.string.PasswordReminder_Header))
                    builder.setMessage(activity.resources.getString(R.string.PasswordReminder_Message))
                    builder.setCancelable(false)

                    // setup dialog layout, remember fields we use later
                    val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                    val layout: View? = if (layoutInflater != null) {
                        layoutInflater.inflate(R.layout.dialog_remind_password, null)
                    } else {
                        null
                    }
                    // Kept so both button listeners can read the entry and hide the keyboard for
                    // it.
                    var passwordTextbox: EditText? = null
                    if (layout != null) {
                        passwordTextbox = layout.findViewById(R.id.remindPasswordPassword)
                    }
                    builder.setView(layout)

                    // setup dialog buttons
                    builder.setPositiveButton(activity.resources.getString(R.string.OK), ReminderConfirmListener(activity, passwordTextbox))
                    builder.setNegativeButton(activity.resources.getString(R.string.IGNORE), ReminderIgnoreListener(activity, passwordTextbox))

                    result = builder.create()
                    if (!activity.isFinishing) {
                        result.show()
                    }
                }
            }

            return result
        }

        private fun getLastCheckTime(context: Context): Long {
            // The default of 0 means the reminder is not due until some time has been stored.
            return AppSettings.getPreferences(context).getLong("fingerprint_reminder_lastcheck", 0)
        }

        private fun isReminderEnabled(context: Context): Boolean {
            // The reminder counts as enabled unless the preference was explicitly set to false.
            return AppSettings.getPreferences(context).getBoolean("fingerprint_reminder", true)
        }

        /**
         * Written with apply, so the preference is saved asynchronously; both button listeners
         * call this, and it is public so callers can start the 28-day period.
         */
        fun setLastCheckTime(context: Context, time: Long) {
            AppSettings.getPreferences(context).edit().putLong("fingerprint_reminder_lastcheck", time).apply()
        }

        private fun showPasswordIncorrectDialog(activity: Activity?) {
            if (activity == null) {
                return
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.resources.getString(R.string.PasswordReminder_Incorrect_Header))
            builder.setMessage(activity.resources.getString(R.string.PasswordReminder_Incorrect_Message))
            builder.setCancelable(false)

            // setup dialog buttons
            builder.setPositiveButton(activity.resources.getString(R.string.OK), NoOpClickListener.instance)
            // The neutral button opens ChangePasswordActivity, while OK only closes the dialog
            // through the shared no-op listener.
            builder.setNeutralButton(activity.resources.getString(R.string.Settings_Change_Password), ChangePasswordListener(activity))

            val dialog: Dialog = builder.create()
            if (!activity.isFinishing) {
                dialog.show()
            }
        }

        // handles password reminder confirmation button
        internal class ReminderConfirmListener(private val activity: Activity, private val text: EditText?) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                ActivityDismisser.hideKeyboardFor(activity, text)
                val now = Date().time
                // The time is stored before validation, so even a wrong password postpones the
                // next reminder by 28 days.
                setLastCheckTime(activity, now)

                // validate password
                val sessionpass = App.getInstance().password
                if (sessionpass != null) {
                    // The entry is URL-encoded as UTF-8 before the equality check, so it matches
                    // only a session password held in that same encoded form; a null session
                    // password skips the check entirely.
                    val enteredPass = URLEncoder.encode(text?.text.toString(), "UTF-8")
                    val isPasswordCorrect = sessionpass == enteredPass
                    if (!isPasswordCorrect) {
                        // display warning and suggestion to change password now
                        showPasswordIncorrectDialog(activity)
                    }
                }
            }
        }

        // handles password reminder ignore button
        internal class ReminderIgnoreListener(private val activity: Activity, private val text: EditText?) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                ActivityDismisser.hideKeyboardFor(activity, text)
                val now = Date().time
                setLastCheckTime(activity, now)
            }
        }

        internal class NoOpClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // no action needed
            }

            companion object {
                /**
                 * One shared instance is enough because the listener holds no state.
                 */
                val instance = NoOpClickListener()
            }
        }

        internal class ChangePasswordListener(private val activity: Activity) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val intent = Intent(activity, ChangePasswordActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }
}
