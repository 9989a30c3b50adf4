/*
 * Defines an open NullPointerException subtype with no message or extra state.
 */
package unnamed

open class NullValueException : NullPointerException()
