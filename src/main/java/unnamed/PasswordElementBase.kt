package unnamed

/**
 * Adds no members of its own; open so other classes can extend it.
 */
open class PasswordElementBase : BaseModel()
