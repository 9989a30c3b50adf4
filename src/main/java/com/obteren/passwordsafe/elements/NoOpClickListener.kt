/*
 * Dialog button listener whose onClick does nothing, for buttons that only need to close the
 * dialog.
 */
package com.obteren.passwordsafe.elements

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
