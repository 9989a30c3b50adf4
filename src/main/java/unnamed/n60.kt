package unnamed

/**
 * Extends m70 with one accessor returning a Class of unknown type.
 */
interface n60 : m70 {
    fun a(): Class<*>
}
