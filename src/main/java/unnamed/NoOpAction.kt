package unnamed

/**
 * Does nothing when run. Reuse the shared instance rather than allocating a new one.
 */
class NoOpAction : u10 {
    override fun run() {
    }

    companion object {
        val instance = NoOpAction()
    }
}
