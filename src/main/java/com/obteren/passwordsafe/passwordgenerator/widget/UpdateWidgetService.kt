/*
 * Handles a generate-password press from a home-screen widget. It reads the widget id from the
 * intent, builds a password from the stored generator settings, shows it on that widget and copies
 * it to the clipboard. onHandleIntent runs on the service's worker thread. It schedules a timer
 * task that later puts the placeholder text back, and it starts a short thread that posts to a
 * handler, which shows a confirmation toast. Background and button actions are applied through
 * Widget.applyWidget, the same path the widget provider uses.
 */
package com.obteren.passwordsafe.passwordgenerator.widget

import android.annotation.SuppressLint
import android.app.IntentService
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.widget.RemoteViews
import android.widget.Toast
import com.obteren.passwordsafe.huawei.R
import java.util.Timer
import java.util.TimerTask
import unnamed.AppSettings
import unnamed.ClipboardUtils
import unnamed.PasswordGenerator
import unnamed.WidgetPreferences

/**
 * Defines an IntentService. Instances of this class run in a background thread
 * and will exit automatically when all requests have been handled.
 */
@SuppressLint("HandlerLeak")
class UpdateWidgetService
/**
 * Creates the service.
 * @param name Used to name the worker thread.
 */
@JvmOverloads constructor(name: String = "PasswordSafeGeneratorWidgetService") : IntentService(name) {
    // Holds the id from the last intent that carried extras. An intent without extras keeps the
    // earlier value, or 0 at first.
    private var appWidgetId: Int = 0
    // One timer thread runs every reset task scheduled by this service instance.
    private val timer: Timer
    private val toastThread: Thread
    private val toastHandler: Handler

    init {
        timer = Timer()
        // Used only as a Runnable handed to a new Thread. Its run reads toastHandler at that time,
        // after init has assigned it.
        toastThread = object : Thread() {
            override fun run() {
                val msg = Message()
                toastHandler.sendMessage(msg)
            }
        }
        // A Handler made with no arguments binds to the looper of the thread that constructs the
        // service. The toast is therefore shown there, not on the worker thread.
        toastHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (applicationContext != null) {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.PasswordGenerator_Copied),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Generates a password for the widget given in the intent, shows it
     * and copies it to the clipboard.
     *
     * @param handledIntent Intent specifying which widget to update (by id)
     */
    public override fun onHandleIntent(handledIntent: Intent?) {
        // A null intent, or one without extras, leaves appWidgetId unchanged.
        val extras = if ((handledIntent != null)) handledIntent.getExtras() else null
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // INVALID_APPWIDGET_ID is also the default for a missing extra, so an intent without the
        // id ends here.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            stopSelf()
        } else {
            val widgetManager = AppWidgetManager.getInstance(this)
            // A stored theme of 0 gives the dark layout; any other value gives the light one.
            val remoteViews: RemoteViews =
                if (WidgetPreferences.Accessors.getWidgetTheme(applicationContext, appWidgetId) == 0) {
                    RemoteViews(packageName, R.layout.widget_dark)
                } else {
                    RemoteViews(packageName, R.layout.widget_light)
                }

            // Scheduled below to run 10 seconds after a password is shown, replacing it with the
            // "no password generated" text on the widget that showed it.
            val shownWidgetId = appWidgetId
            // Works on the same remoteViews instance the password is written into below, so only
            // the text changes before the views are reapplied.
            val resetPasswordTask: TimerTask = object : TimerTask() {
                override fun run() {
                    remoteViews.setTextViewText(
                        R.id.tvPassword,
                        resources.getString(R.string.PasswordGenerator_NoPasswordGenerated)
                    )
                    // Background and both buttons are set again with the text, so the update
                    // keeps them.
                    Widget.applyWidget(
                        this@UpdateWidgetService,
                        remoteViews,
                        shownWidgetId,
                        widgetManager
                    )
                }
            }

            // An exception from reading settings, generating, updating the widget or copying is
            // caught here. Every step after the failing one is skipped, including the reset and
            // the toast.
            try {
                val generator = PasswordGenerator()
                // A stored length below 1 falls back to 10. For example, 0 gives 10 and 16 gives
                // 16.
                if (AppSettings.Accessors.getPwGenLength(baseContext) < 1) {
                    generator.length = 10
                } else {
                    generator.length = AppSettings.Accessors.getPwGenLength(baseContext)
                }

                // Because && binds tighter than ||, this branch runs when custom characters are
                // on, or when lowercase, uppercase, digits and symbols are all off.
                if (AppSettings.Accessors.getPwGenCustomChars(baseContext)
                    || !AppSettings.Accessors.getPwGenAzLowercase(baseContext)
                    && !AppSettings.Accessors.getPwGenAzUppercase(baseContext)
                    && !AppSettings.Accessors.getPwGenNumbers(baseContext)
                    && !AppSettings.Accessors.getPwGenSymbols(baseContext)
                ) {
                    // Defaults apply when custom characters are off, which here means all four
                    // classes are off too. They also apply when the custom set is empty after
                    // trimming characters up to the space from both ends, for example a set of
                    // three spaces.
                    if (!AppSettings.Accessors.getPwGenCustomChars(baseContext)
                        || AppSettings.Accessors.getPwGenCustomCharsSet(baseContext).trim { it <= ' ' }.isEmpty()
                    ) {
                        // Default set: upper and lower case letters and digits, no symbols, no
                        // custom or excluded characters, repeats allowed.
                        generator.useUppercase = true
                        generator.useLowercase = true
                        generator.useDigits = true
                        generator.useSymbols = false
                        generator.useCustomSet = false
                        generator.customSet = ""
                        generator.useExcludeChars = false
                        generator.excludeChars = ""
                        generator.allowRepeats = true
                    } else {
                        // Custom characters are on with a non-blank set, so each stored option is
                        // loaded as it is.
                        generator.useUppercase = (
                            AppSettings.Accessors.getPwGenAzUppercase(
                                baseContext
                            )
                        )
                        generator.useLowercase = (
                            AppSettings.Accessors.getPwGenAzLowercase(
                                baseContext
                            )
                        )
                        generator.useDigits = AppSettings.Accessors.getPwGenNumbers(baseContext)
                        generator.useSymbols = AppSettings.Accessors.getPwGenSymbols(baseContext)
                        generator.useCustomSet = (
                            AppSettings.Accessors.getPwGenCustomChars(
                                baseContext
                            )
                        )
                        generator.customSet = (
                            AppSettings.Accessors.getPwGenCustomCharsSet(
                                baseContext
                            )
                        )
                        generator.useExcludeChars = (
                            AppSettings.Accessors.getPwGenExcludeChars(
                                baseContext
                            )
                        )
                        generator.excludeChars = (
                            AppSettings.Accessors.getPwGenExcludeCharsSet(
                                baseContext
                            )
                        )
                        generator.allowRepeats = (
                            AppSettings.Accessors.getPwGenAllowDuplicates(
                                baseContext
                            )
                        )
                        generator.excludeAmbiguous = AppSettings.Accessors.getPwGenExcludeSimilarChars(baseContext)

                        // If the loaded combination fails the generator's own check, the default
                        // set replaces it. excludeAmbiguous keeps its stored value.
                        if (!generator.isValid()) {
                            generator.useUppercase = true
                            generator.useLowercase = true
                            generator.useDigits = true
                            generator.useSymbols = false
                            generator.useCustomSet = false
                            generator.customSet = ""
                            generator.useExcludeChars = false
                            generator.excludeChars = ""
                            generator.allowRepeats = true
                        }
                    }
                } else {
                    // At least one class is on and custom characters are off, so the stored
                    // options are used directly.
                    generator.useUppercase = AppSettings.Accessors.getPwGenAzUppercase(baseContext)
                    generator.useLowercase = AppSettings.Accessors.getPwGenAzLowercase(baseContext)
                    generator.useDigits = AppSettings.Accessors.getPwGenNumbers(baseContext)
                    generator.useSymbols = AppSettings.Accessors.getPwGenSymbols(baseContext)
                    generator.useCustomSet = AppSettings.Accessors.getPwGenCustomChars(baseContext)
                    generator.customSet = AppSettings.Accessors.getPwGenCustomCharsSet(baseContext)
                    generator.useExcludeChars = AppSettings.Accessors.getPwGenExcludeChars(baseContext)
                    generator.excludeChars = AppSettings.Accessors.getPwGenExcludeCharsSet(baseContext)
                    generator.allowRepeats = AppSettings.Accessors.getPwGenAllowDuplicates(baseContext)
                    generator.excludeAmbiguous = AppSettings.Accessors.getPwGenExcludeSimilarChars(baseContext)

                    // Same fallback to the default set when the check fails.
                    if (!generator.isValid()) {
                        generator.useUppercase = true
                        generator.useLowercase = true
                        generator.useDigits = true
                        generator.useSymbols = false
                        generator.useCustomSet = false
                        generator.customSet = ""
                        generator.useExcludeChars = false
                        generator.excludeChars = ""
                        generator.allowRepeats = true
                    }
                }

                // Generated only after length and character options are settled in whichever
                // branch ran.
                val password = generator.generate()

                remoteViews.setTextViewText(R.id.tvPassword, password)
                // Pushes the password text together with the background and both button actions
                // for this widget.
                Widget.applyWidget(this, remoteViews, appWidgetId, widgetManager)

                ClipboardUtils.copyToClipboard(password, this, false, false)

                // The reset is queued only after generating, updating and copying have all
                // succeeded.
                timer.schedule(resetPasswordTask, (10 * 1000).toLong())
                // Runs toastThread's run on a fresh thread. That run only posts an empty message,
                // and toastHandler then shows the toast.
                Thread(toastThread).start()
            } catch (e: Exception) {
            }
        }
    }
}
