package unnamed

/**
 * Adds nothing to PasswordElementBase and is open so it can be subclassed.
 */
open class PasswordElementPlaceholder : PasswordElementBase()
