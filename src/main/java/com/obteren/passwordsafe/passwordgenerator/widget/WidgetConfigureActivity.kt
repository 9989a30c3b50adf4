/*
 * Lets the user choose a theme and a transparency level for one home-screen widget, either when it
 * is placed or when it is set up again. onCreate reads the widget id from the launching intent and
 * loads that id's stored values into a spinner and a seek bar. The seek bar callback keeps a
 * percentage label in step with the bar. The save listener writes both values back through
 * WidgetPreferences, redraws the widget and returns the id with RESULT_OK.
 */
package com.obteren.passwordsafe.passwordgenerator.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.obteren.passwordsafe.huawei.R
import unnamed.AppSettings
import unnamed.WidgetPreferences

class WidgetConfigureActivity : Activity(), SeekBar.OnSeekBarChangeListener {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent. The save listener
     * reads this field when it is clicked, so it uses whatever id onCreate stored.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(AppSettings.Accessors.getThemeStyle(this))

        super.onCreate(savedInstanceState)

        // Set before anything can finish the screen, so leaving by back or through the invalid-id
        // path reports a cancel to the widget host. Only the save listener replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED)

        this.setContentView(R.layout.widget_configure)

        this.findViewById<SeekBar>(R.id.sbTransparency).setOnSeekBarChangeListener(this)

        this.findViewById<Button>(R.id.btnSaveWidget).setOnClickListener(saveClickListener)

        val extras = intent.extras
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // Without a valid id there is no preference slot to read or write, so the screen closes
        // with the cancel result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val adapter = ArrayAdapter.createFromResource(
                this,
                R.array.Widget_Spinner_Themes,
                android.R.layout.simple_spinner_item
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.findViewById<Spinner>(R.id.spinTheme).adapter = adapter

        // Only a stored theme of exactly 1 selects position 1; any other value, including unknown
        // ones, falls back to position 0.
        if (WidgetPreferences.getWidgetTheme(this, widgetId) == 1) {
            this.findViewById<Spinner>(R.id.spinTheme).setSelection(1)
        } else {
            this.findViewById<Spinner>(R.id.spinTheme).setSelection(0)
        }

        this.findViewById<SeekBar>(R.id.sbTransparency).progress = WidgetPreferences.getWidgetTransparency(
                this,
                widgetId
        )

        // The label shows the inverse of the stored level, at 10 percent per seek bar step. For
        // example, a stored 3 shows as 70 and a stored 0 shows as 100.
        this.findViewById<TextView>(R.id.tvTransparency).text =
                String.format(getString(R.string.X_Percent),
                        (100 - WidgetPreferences.getWidgetTransparency(this, widgetId) * 10).toString())
    }

    /**
     * The spinner position itself is stored as the theme value, which matches the 0/1 mapping used
     * when loading.
     */
    private val saveClickListener = View.OnClickListener {
        WidgetPreferences.setWidgetTheme(
                this,
                widgetId,
                this.findViewById<Spinner>(R.id.spinTheme).selectedItemPosition
        )
        WidgetPreferences.setWidgetTransparency(
                this,
                widgetId,
                this.findViewById<SeekBar>(R.id.sbTransparency).progress
        )

        val appWidgetManager = AppWidgetManager.getInstance(this)

        // Redraws at once so the new theme and transparency show as soon as the screen closes.
        Widget.updateWidget(this, appWidgetManager, widgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

        this.setResult(RESULT_OK, resultValue)
        finish()
    }

    /**
     * Reads the bar directly rather than using the progress argument, and applies the same 100
     * minus ten-per-step formula as onCreate.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        this.findViewById<TextView>(R.id.tvTransparency).text =
                String.format(getString(R.string.X_Percent),
                        (100 - this.findViewById<SeekBar>(R.id.sbTransparency).progress * 10).toString())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

}
