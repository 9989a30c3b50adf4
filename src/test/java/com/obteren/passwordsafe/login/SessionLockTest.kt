/*
 * Checks what ends or guards an unlocked session: the auto-lock alarm scheduled when a screen
 * pauses, screen-off, the notification's exit action, the 28-day password reminder, and resuming
 * open screens after a lock. It also checks that the alarm set by copying clears the copied text.
 * Each test starts from MainSession.reset(), and most log in with MainSession.login(). Alarms are
 * read from the shadow AlarmManager and fired by sending their PendingIntent, then idling so
 * receivers and the logout broadcast run. Premium is switched on partway through to show that
 * auto-lock and screen-off locking apply only with it.
 */
package com.obteren.passwordsafe.login

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainActivity
import com.obteren.passwordsafe.main.MainSession
import com.obteren.passwordsafe.pref.PreferencesOverviewActivity
import com.obteren.passwordsafe.pref.changepassword.ChangePasswordActivity
import com.obteren.passwordsafe.receiver.NotificationExit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.App
import unnamed.AppSettings
import unnamed.ClipboardUtils
import unnamed.PremiumStatus

@RunWith(RobolectricTestRunner::class)
class SessionLockTest {
    /**
     * Read through a getter on each use instead of captured when the test object is built.
     */
    private val app: Application get() = MainSession.app
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun endEarlierSession() = MainSession.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Fires the alarm's broadcast the way the system would when it is due. */
    private fun fire(alarm: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm) {
        // Sending the alarm's PendingIntent and then idling runs its receiver and any broadcast it
        // sends before the asserts.
        alarm.operation!!.send()
        idle()
    }

    @Test
    fun leavingAScreenSchedulesTheAutoLockOnlyForPremium() {
        MainSession.login()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // unpaid: leaving the screen schedules nothing
        screen.pause()
        assertNull(alarms.peekNextScheduledAlarm())

        // The screen is resumed first so that the next pause, now with premium, is a fresh leave.
        screen.resume()
        PremiumStatus.setPremiumEnabled(true)
        screen.pause()
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull(alarm)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm!!.type)

        fire(alarm)
        // the receiver locks the session and its logout broadcast closes the open screen
        assertFalse(App.getInstance().isUnlocked())
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun screenOffLocksOnlyForPremium() {
        MainSession.login()
        // The test sends the screen-off broadcast itself; without premium the session stays
        // unlocked.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(App.getInstance().isUnlocked())

        PremiumStatus.setPremiumEnabled(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertFalse(App.getInstance().isUnlocked())
    }

    @Test
    fun copiedTextIsClearedWhenTheAlarmFires() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying is expected to schedule an alarm, which is then fired to clear the clip.
        ClipboardUtils.copyToClipboard("hunter2", app)
        assertEquals("hunter2", clipboard.primaryClip!!.getItemAt(0).text.toString())
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull(alarm)

        fire(alarm!!)
        // Counts as cleared when there is no clip or when its first item's text is empty.
        assertFalse(clipboard.hasPrimaryClip() && clipboard.primaryClip!!.getItemAt(0).text.isNotEmpty())
    }

    @Test
    fun notificationExitActionLogsOut() {
        val main = MainSession.login()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // single() also checks that exactly one notification is posted while logged in.
        val notification = notifications.allNotifications.single()
        // The first action's PendingIntent starts NotificationExit, which is then created from
        // that same intent as the system would.
        notification.actions[0].actionIntent.send()
        val exit = shadowOf(app).nextStartedActivity
        assertEquals(NotificationExit::class.java.name, exit.component?.className)

        Robolectric.buildActivity(NotificationExit::class.java, exit).create()
        idle()
        assertFalse(App.getInstance().isUnlocked())
        assertTrue(main.isFinishing)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun reminderAfter28DaysOffersAChangeAfterAWrongEntry() {
        MainSession.login()
        AppSettings.getPreferences(app).edit()
            .putLong("fingerprint_reminder_lastcheck", System.currentTimeMillis() - 29L * 24 * 60 * 60 * 1000).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val reminder = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(reminder.isShowing)

        reminder.findViewById<EditText>(R.id.remindPasswordPassword)!!.setText("wrong")
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val incorrect = ShadowDialog.getLatestDialog() as AlertDialog
        // A wrong password brings a second dialog rather than reusing the reminder. Its neutral
        // button leads to the change-password screen, started from the main screen.
        assertTrue(incorrect !== reminder && incorrect.isShowing)
        incorrect.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(ChangePasswordActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun resumingAnOpenScreenAfterTheSessionIsLockedAsksForTheLogin() {
        MainSession.login()
        val screens = listOf(Robolectric.buildActivity(MainActivity::class.java).setup(),
            Robolectric.buildActivity(PreferencesOverviewActivity::class.java).setup())
        // Both screens pause before the lock, so their next resume is what must notice it.
        screens.forEach { it.pause() }
        App.lock()
        for (screen in screens) {
            // Drains earlier started intents so that the next read holds only the one from this
            // resume.
            while (shadowOf(app).nextStartedActivity != null) continue
            screen.resume()
            val login = shadowOf(app).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, login?.component?.className)
            // The login intent must carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue(login!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }
}
