/*
 * Generic supplier that returns a value of type T on request.
 */
package unnamed

interface ValueSupplier<T> { fun getValue(): T }
