package androidx.lifecycle

import unnamed.CoroutineCancellation
import kotlin.coroutines.CoroutineContext
import androidx.lifecycle.Lifecycle
import unnamed.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleCoroutineScopeImpl internal constructor(
    private val lifecycle: Lifecycle,
    override val coroutineContext: CoroutineContext
) : LifecycleCoroutineScope(), LifecycleEventObserver {

    fun getLifecycle(): Lifecycle {
        return lifecycle
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // DESTROYED is the lowest Lifecycle state, so this matches only DESTROYED; earlier events
        // keep the observer and the context alive.
        if (lifecycle.getCurrentState().compareTo(Lifecycle.State.DESTROYED) <= 0) {
            lifecycle.removeObserver(this)
            CoroutineCancellation.cancel(coroutineContext, null)
        }
    }
}
