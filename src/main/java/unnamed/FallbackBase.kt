package unnamed

/**
 * Adds nothing to BaseParent. It is open so it can be subclassed.
 */
open class FallbackBase : BaseParent() {
}
