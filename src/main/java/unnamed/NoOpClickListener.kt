/*
 * Dialog click listener that ignores every click, shared as one instance.
 */
package unnamed

import android.content.DialogInterface

object NoOpClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
