package unnamed

import android.content.Context
import android.content.Intent
import com.obteren.passwordsafe.login.LoginActivity
import com.obteren.passwordsafe.passwordentry.PasswordEntryOverflowService

class SessionManager {

    companion object {
        fun requireLogin(context: Context?) {
            // Acts only while the session is locked, then clears the state and opens the login
            // screen.
            if (!App.getInstance().isUnlocked) {
                clearSession(context, true)
                if (context != null) {
                    NotificationIconHelper.remove(context)
                    val intent = Intent(
                        context,
                        LoginActivity::class.java
                    ).apply {
                        // Required because the given context may not be an Activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    context.startActivity(intent)
                }
            }
        }

        /**
         * Will stop all open db connections and log the user out by clearing the session.
         */
        fun logout(context: Context?) {
            AlarmHelper.cancelAutoLock(context)
            // clear session
            clearSession(context, true)
        }

        /**
         * Will stop all open db connections and clear the session.
         */
        fun clearSession(context: Context?, ignoreDirty: Boolean) {
            context?.let {
                val dbh = DatabaseHelper.getOrOpenInstance(it, false)
                dbh?.close()

                // close the fast access notification
                NotificationIconHelper.remove(context)

                // stop the password entry overflow service
                var serviceIntent = Intent(
                    context,
                    PasswordEntryOverflowService::class.java
                )
                serviceIntent.putExtra("entry_id", -1)
                context.stopService(serviceIntent)
            }

            // clear session
            Crypt.clearKey()
            if (ignoreDirty && context != null) {
                val intent = Intent()
                intent.action = "com.obteren.passwordsafe.ACTION_LOGOUT"
                context.sendBroadcast(intent)
            }

            // Runs after the close above, and also when context is null.
            DatabaseHelper.clearInstance()
        }
    }
}
