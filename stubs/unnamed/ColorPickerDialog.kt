// Stand-in for an outside colour-picker dialog (the ambilwarna_* ids in ResourceIds belong to it),
// which no registry here serves. Written from CategoriesAddEditActivity's calls: a dialog built in
// code with a preview and three sliders (hue, saturation, brightness) that starts at the given
// colour. OK hands the picked colour (opaque) to onColorSelected; Cancel or Back calls onDismissed.
package unnamed

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class ColorPickerDialog(
    private val context: Context,
    color: Int,
    private val listener: ColorListener
) {
    interface ColorListener {
        fun onColorSelected(dialog: ColorPickerDialog, color: Int)
        fun onDismissed(dialog: ColorPickerDialog)
    }

    private val hsv = FloatArray(3)

    init {
        Color.colorToHSV(color, hsv)
    }

    private fun currentColor(): Int = Color.HSVToColor(hsv)

    fun showDialog() {
        val density = context.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(padding, padding, padding, padding)

        val preview = View(context)
        preview.setBackgroundColor(currentColor())
        content.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (48 * density).toInt()))

        // Each slider edits one HSV component; max is the component's range in steps.
        val sliders = listOf(Pair("H", 360), Pair("S", 100), Pair("V", 100))
        sliders.forEachIndexed { index, (label, max) ->
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            val name = TextView(context)
            name.text = label
            row.addView(name)
            val seekBar = SeekBar(context)
            seekBar.max = max
            seekBar.progress = if (index == 0) hsv[0].toInt() else (hsv[index] * max).toInt()
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    hsv[index] = if (index == 0) progress.toFloat() else progress.toFloat() / max
                    preview.setBackgroundColor(currentColor())
                }

                override fun onStartTrackingTouch(bar: SeekBar) {}

                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
            row.addView(seekBar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            content.addView(row)
        }

        AlertDialog.Builder(context)
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onColorSelected(this, currentColor()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onDismissed(this) }
            .setOnCancelListener { listener.onDismissed(this) }
            .show()
    }
}
