package unnamed

import io.reactivex.functions.Action as u10

/**
 * Does nothing when run. Reuse the shared instance rather than allocating a new one.
 */
class NoOpAction : u10 {
    override fun run() {
    }

    /**
     * Shared action for snackbars that have no button.
     */
    companion object : () -> Unit {
        val instance = NoOpAction()
        override fun invoke() {}
    }
}
