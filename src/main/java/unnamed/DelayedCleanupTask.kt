package unnamed

import android.content.Context

/**
 * Started after the share chooser returns. An interrupt skips the deletion.
 */
class DelayedCleanupTask(context: Context) : Runnable {

    val context: Context = context

    override fun run() {
        try {
            // keep file for 10 seconds and clean it up then
            Thread.sleep(10000L)
            EntryManager.deleteTempFiles(context.applicationContext)
        } catch (e: InterruptedException) {
            // ignored exception
        }
    }

}
