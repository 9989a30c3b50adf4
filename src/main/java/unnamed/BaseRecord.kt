package unnamed

/**
 * Adds nothing to BaseEntity; open so ExtendedRecord can extend it.
 */
open class BaseRecord : BaseEntity() {
}
