/*
 * Dialog click listener that ignores every click, used for cancel-only buttons.
 */
package com.obteren.passwordsafe.main.passwords

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { }
}
