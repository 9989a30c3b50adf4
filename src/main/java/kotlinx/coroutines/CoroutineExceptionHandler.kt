package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext

public interface CoroutineExceptionHandler : CoroutineContext.Element {
    /**
     * The companion serves as the key, so a context can be queried with the interface name.
     */
    public companion object Key : CoroutineContext.Key<CoroutineExceptionHandler>
}
