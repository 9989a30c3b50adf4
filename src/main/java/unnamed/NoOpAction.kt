/*
 * Rx completion action and Kotlin function, both doing nothing.
 */
package unnamed

import io.reactivex.functions.Action

class NoOpAction : Action {
    override fun run() {
    }

    companion object : () -> Unit {
        val instance = NoOpAction()
        override fun invoke() {}
    }
}
