/*
 * ClassCastException subtype that carries a caller-supplied message, which may be null.
 */
package unnamed

class CastException(message: String?) : ClassCastException(message)
