/*
 * Single-method callback contract returning a value that may be null.
 */
package unnamed

interface NullableSupplier {
    fun invoke(): Any?
}
