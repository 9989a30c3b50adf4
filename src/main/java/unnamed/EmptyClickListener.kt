/*
 * Does nothing on click, for dialog buttons that only need to dismiss.
 */
package unnamed

import android.content.DialogInterface

object EmptyClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
    }
}
