/*
 * Schedules one-shot wall-clock alarms that broadcast to the clipboard-clearing and auto-lock
 * receivers, and cancels the auto-lock alarm. Each call builds a PendingIntent with request code 0
 * and an explicit Intent for the receiver, so calls for the same receiver produce equal
 * PendingIntents. A later set therefore replaces that receiver's pending alarm, and cancel removes
 * it.
 */
package unnamed

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.obteren.passwordsafe.receiver.AutoLockReceiver
import com.obteren.passwordsafe.receiver.ClipboardClearingReceiver

import java.util.Calendar

class AlarmHelper {
    companion object {
        fun scheduleClipboardClear(context: Context?) {
            if (context != null && AppSettings.getClearClipboard(context)) {
                val calendar = Calendar.getInstance()
                // Adds the configured interval to the current time in milliseconds, so an interval
                // of 30000 fires the alarm 30 seconds after the call.
                calendar.add(Calendar.MILLISECOND, AppSettings.getClearClipboardInterval(context))
                val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, ClipboardClearingReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                am?.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            }
        }

        fun scheduleAutoLock(context: Context?) {
            // Schedules only when the setting is on and PremiumStatus.check() is true. Otherwise
            // nothing is set and any earlier auto-lock alarm is left as it was.
            if (context != null && AppSettings.getAutoLock(context) && PremiumStatus.check()) {
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.MILLISECOND, AppSettings.getAutoLockInterval(context))
                val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, AutoLockReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                am?.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            }
        }

        fun cancelAutoLock(context: Context?) {
            if (context != null) {
                // Must match the Intent and request code used in scheduleAutoLock, because cancel
                // only removes alarms whose PendingIntent is equal.
                val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, AutoLockReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                am?.cancel(pendingIntent)
            }
        }
    }
}
