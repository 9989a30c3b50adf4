/*
 * Cancels the Job held in this context, if there is one, and passes on the optional cause.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

fun CoroutineContext.cancelScope(e: CancellationException? = null) {
    this[Job]?.cancel(e)
}
