package unnamed

import android.animation.ValueAnimator
import android.content.Context
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Marks an input field as wrong, and counts figures up into their views (statistics).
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

    /**
     * Counts the text up from 0 to the value; a null view is skipped.
     */
    fun animateNumber(textView: TextView?, value: Int) {
        if (textView == null) return
        ValueAnimator.ofInt(0, value).apply {
            duration = 1000
            addUpdateListener { textView.text = (it.animatedValue as Int).toString() }
            start()
        }
    }

    fun animateProgress(progressBar: ProgressBar?, value: Int) {
        if (progressBar == null) return
        ValueAnimator.ofInt(0, value).apply {
            duration = 1000
            addUpdateListener { progressBar.progress = it.animatedValue as Int }
            start()
        }
    }

    /**
     * Counts up like animateNumber, shown with two decimals.
     */
    fun animateDecimal(textView: TextView?, value: Float) {
        if (textView == null) return
        ValueAnimator.ofFloat(0f, value).apply {
            duration = 1000
            addUpdateListener { textView.text = String.format("%.2f", it.animatedValue as Float) }
            start()
        }
    }

    fun setIntText(textView: TextView?, value: Int) = animateNumber(textView, value)

    fun setIntProgress(progressBar: ProgressBar?, value: Int) = animateProgress(progressBar, value)

    fun setFloatText(textView: TextView?, value: Float) = animateDecimal(textView, value)
}
