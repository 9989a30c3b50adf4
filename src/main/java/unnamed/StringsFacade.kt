/*
 * Declares an open subclass of Strings with no members of its own.
 */
package unnamed

open class StringsFacade : Strings()
