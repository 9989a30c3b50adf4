package unnamed

import io.reactivex.functions.Consumer as w10

/**
 * Swallows every error. The shared instance serves all subscribers.
 */
class IgnoreErrorConsumer<T> : w10<Throwable> {
    override fun accept(t: Throwable) {
    }

    companion object {
        val instance = IgnoreErrorConsumer<Throwable>()
    }
}
