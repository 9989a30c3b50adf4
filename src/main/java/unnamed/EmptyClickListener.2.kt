package unnamed

import android.content.DialogInterface

/**
 * One shared, stateless listener for dialog buttons that need no action beyond the dialog's own
 * handling.
 */
object EmptyClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing here
    }
}
