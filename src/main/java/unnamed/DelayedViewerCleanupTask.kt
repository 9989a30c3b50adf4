package unnamed

import android.content.Context

/**
 * Started after the viewer opened by OpenExportTask returns. An interrupt skips the deletion.
 */
class DelayedViewerCleanupTask(context: Context) : Runnable {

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
