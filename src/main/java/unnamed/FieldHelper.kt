package unnamed

import android.content.Context
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.EditText

/**
 * Marks an input field as wrong.
 */
object FieldHelper {
    /**
     * Shakes the field sideways.
     */
    fun highlight(editText: EditText?, context: Context?) {
        if (editText == null || context == null) {
            return
        }
        val shake = TranslateAnimation(0f, 10f * context.resources.displayMetrics.density, 0f, 0f)
        shake.duration = 500
        shake.interpolator = CycleInterpolator(4f)
        editText.startAnimation(shake)
    }

    fun markInvalid(editText: EditText?, context: Context?) = highlight(editText, context)
}
