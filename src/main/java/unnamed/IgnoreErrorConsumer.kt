/*
 * Rx error handler that drops every throwable it receives.
 */
package unnamed

import io.reactivex.functions.Consumer

class IgnoreErrorConsumer<T> : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }

    companion object {
        val instance = IgnoreErrorConsumer<Throwable>()
    }
}
