package unnamed

/**
 * Adds nothing to BaseRecord and stays open for further subclasses.
 */
open class ExtendedRecord : BaseRecord() {
}
