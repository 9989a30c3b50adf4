/*
 * Writes text to the system clipboard and wipes it. copyToClipboard sets an unlabelled plain-text
 * clip, can show a toast, and by default asks AlarmHelper to clear the clip later.
 * clearClipboard overwrites the clip several times and then clears it.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import com.obteren.passwordsafe.huawei.R

class ClipboardUtils {
    companion object {
        fun clearClipboard(context: Context?) {
            if (context != null) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // These overwrites pass clearAfter = false so that wiping does not schedule
                // another clear; the clip shrinks from five dots down to an empty string.
                copyToClipboard(".....", context, showToast = false, clearAfter = false)
                copyToClipboard("....", context, showToast = false, clearAfter = false)
                copyToClipboard("...", context, showToast = false, clearAfter = false)
                copyToClipboard("..", context, showToast = false, clearAfter = false)
                copyToClipboard(".", context, showToast = false, clearAfter = false)
                copyToClipboard("", context, showToast = false, clearAfter = false)
                // API 28 and later can drop the clip outright; older versions get an empty
                // plain-text clip instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    clipboard?.clearPrimaryClip()
                } else {
                    clipboard?.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            }
        }

        fun copyToClipboard(
                text: String?,
                context: Context?,
                showToast: Boolean = true,
                clearAfter: Boolean = true
        ) {
            // A null context does nothing, and a null text is stored as an empty string.
            if (context != null) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("", text ?: ""))
                if (showToast) {
                    Toast.makeText(context, context.getString(R.string.PasswordEntry_Copied), Toast.LENGTH_LONG).show()
                }
                if (clearAfter) {
                    AlarmHelper.scheduleClipboardClear(context)
                }
            }
        }
    }
}
