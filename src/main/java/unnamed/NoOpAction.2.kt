package unnamed

/**
 * Shared action for snackbars that have no button.
 */
object NoOpAction : () -> Unit {
    override fun invoke() {}
}
