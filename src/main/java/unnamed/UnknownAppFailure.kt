package unnamed

/**
 * Open subclass of AppFailure, so handlers for AppFailure also catch it.
 */
open class UnknownAppFailure : AppFailure()
