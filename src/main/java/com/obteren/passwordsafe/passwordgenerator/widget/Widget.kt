/*
 * Drives the password generator home-screen widget. It builds each widget's views from the stored
 * per-widget theme and background index, and wires two buttons: one opens the configuration screen
 * for that widget, the other starts UpdateWidgetService to generate a password. Provider callbacks
 * for updates and option changes funnel into the companion's applyWidget, which the service also
 * calls when it shows or clears a password. Deleting widgets removes their stored theme and
 * background values. The size subclasses differ only in the number they pass to noteWidgetSize.
 */
package com.obteren.passwordsafe.passwordgenerator.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.obteren.passwordsafe.huawei.R
import unnamed.WidgetPreferences

/**
 * Implementation of App Widget functionality.
 */
open class Widget : AppWidgetProvider() {
    companion object {
        fun noteWidgetSize(sizeMultiplier: Int) {
            recordWidgetSize(sizeMultiplier)
        }

        private fun recordWidgetSize(sizeMultiplier: Int) {
        }

        /**
         * Creates the widget layout for the theme stored in WidgetPreferences.
         *
         * @param context Application context
         * @param appWidgetId Id of the widget
         * @return RemoteViews with the light or the dark layout.
         */
        private fun buildRemoteViews(context: Context?, appWidgetId: Int): RemoteViews {
            // Any theme value other than 1 gives the dark layout; for example, 0 and 2 both do.
            val useDarkTheme = WidgetPreferences.Accessors.getWidgetTheme(context, appWidgetId) != 1
            return if (useDarkTheme) {
                RemoteViews(context?.packageName, R.layout.widget_dark)
            } else {
                RemoteViews(context?.packageName, R.layout.widget_light)
            }
        }

        fun applyWidget(
            context: Context?, views: RemoteViews, appWidgetId: Int,
            appWidgetManager: AppWidgetManager?
        ) {
            // Load preferences and apply them to widget
            if (WidgetPreferences.Accessors.getWidgetTheme(context, appWidgetId) == 1) {
                // Light mode
                // Background image chosen by the stored background index
                when (WidgetPreferences.Accessors.getWidgetTransparency(context, appWidgetId)) {
                    // Index n selects card_background_(n times 10); for example, 3 gives
                    // card_background_30. Values outside 0 to 10 get the 0 image.
                    0 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_0)
                    1 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_10)
                    2 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_20)
                    3 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_30)
                    4 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_40)
                    5 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_50)
                    6 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_60)
                    7 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_70)
                    8 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_80)
                    9 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_90)
                    10 -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_100)
                    else -> views.setImageViewResource(R.id.backgroundImage, R.drawable.card_background_0)
                }
            } else {
                // Dark mode
                // Background image chosen by the stored background index
                when (WidgetPreferences.Accessors.getWidgetTransparency(context, appWidgetId)) {
                    // Same index scale for the dark images; for example, 7 gives
                    // card_background_dark_70. Out-of-range values fall back to dark_0.
                    0 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_0
                    )
                    1 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_10
                    )
                    2 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_20
                    )
                    3 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_30
                    )
                    4 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_40
                    )
                    5 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_50
                    )
                    6 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_60
                    )
                    7 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_70
                    )
                    8 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_80
                    )
                    9 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_90
                    )
                    10 -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_100
                    )
                    else -> views.setImageViewResource(
                        R.id.backgroundImage,
                        R.drawable.card_background_dark_0
                    )
                }
            }

            // Click actions
            // Config button
            val configIntent = Intent(context, WidgetConfigureActivity::class.java)
            // Tells the configuration screen which widget it is editing.
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Using the widget id as the request code keeps one PendingIntent per widget, since
            // extras alone do not make PendingIntents distinct. FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing one.
            val pendingConfig = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            views.setOnClickPendingIntent(R.id.btnConfig, pendingConfig)

            // Generate password button
            val updateIntent = Intent(context, UpdateWidgetService::class.java)
            // UpdateWidgetService reads this extra and stops itself when it is absent.
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Same per-widget request code, so each widget's generate button acts on its own id.
            val pendingUpdate = PendingIntent.getService(
                context,
                appWidgetId,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(
                R.id.btnGeneratePassword,
                pendingUpdate
            )

            // Without a manager the views are prepared but never pushed.
            if (appWidgetManager != null) {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        @SuppressLint("NewApi")
        fun updateWidget(
            context: Context?, appWidgetManager: AppWidgetManager?,
            appWidgetId: Int
        ) {
            if (appWidgetManager != null) {
                // A bare layout is pushed first. applyWidget then builds a second, fresh layout
                // with background and button actions and pushes that one.
                appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId))
            }
            applyWidget(context, buildRemoteViews(context, appWidgetId), appWidgetId, appWidgetManager)
        }
    }

    override fun onUpdate(
        context: Context?, appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        // A null id array updates nothing.
        if (appWidgetIds != null) {
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // On an options change the bare layout is pushed first, and the fully applied one follows
        // after the superclass call.
        appWidgetManager?.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId))

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        applyWidget(context, buildRemoteViews(context, appWidgetId), appWidgetId, appWidgetManager)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        if (appWidgetIds != null) {
            for (appWidgetId in appWidgetIds) {
                // Clears both per-widget preferences, so no theme or background value stays stored
                // for a removed widget.
                WidgetPreferences.Accessors.removeWidgetTheme(context, appWidgetId)
                WidgetPreferences.Accessors.removeWidgetTransparency(context, appWidgetId)
            }
        }
    }

    override fun onEnabled(context: Context?) {
        // Nothing to do when the first widget is created
    }

    override fun onDisabled(context: Context?) {
        // Nothing to do when the last widget is removed
    }
}
