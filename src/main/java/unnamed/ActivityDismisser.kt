package unnamed

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Shows and hides the soft keyboard.
 */
object ActivityDismisser {
    /**
     * Hides the keyboard of the activity's focused view; nothing happens without one.
     */
    fun dismiss(context: Context?, activity: Activity?) {
        val view = activity?.currentFocus ?: return
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideKeyboard(context: Context?, activity: Activity?) = dismiss(context, activity)

    /**
     * Focuses the field and opens the keyboard for it.
     */
    fun focus(editText: EditText?, context: Context?) {
        if (editText == null) {
            return
        }
        editText.requestFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun focusField(editText: EditText?, context: Context?) = focus(editText, context)

    /**
     * Hides the keyboard opened for a dialog's password field.
     */
    fun hideKeyboardFor(activity: Activity?, editText: EditText?) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (editText != null) {
            imm?.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }
}
