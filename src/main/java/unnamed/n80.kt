package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler

public interface n80 : d50.b {
    public companion object b : d50.c<n80> {
        /**
         * Referencing CoroutineExceptionHandler loads its class when this companion is
         * initialised.
         */
        init {
            CoroutineExceptionHandler
        }
    }

    public fun a(exception: CancellationException? = null)
}
