package unnamed

/**
 * Open for subclassing; adds nothing to AbstractStub itself.
 */
open class BaseStub : AbstractStub()
