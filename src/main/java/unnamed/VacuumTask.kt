/*
 * A Runnable that vacuums the app database on whichever thread runs it, then dismisses the given
 * progress dialog.
 */
package unnamed

import android.app.ProgressDialog
import androidx.fragment.app.FragmentActivity

class VacuumTask(val activity: FragmentActivity, val dialog: ProgressDialog) : Runnable {
    override fun run() {
        val db = DatabaseHelper.getInstance(activity)
        db.vacuumDatabase()
        dialog.dismiss()
    }
}
