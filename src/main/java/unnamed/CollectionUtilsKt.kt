package unnamed

import java.util.Arrays
import java.util.Collections

/**
 * Returns this array as an `Array<Any?>`, copying it unless [isVarargs] is set and it already is one.
 */
internal fun <T> Array<out T>.copyToArrayOfAny(isVarargs: Boolean): Array<out Any?> =
    if (isVarargs && this.javaClass == Array<Any?>::class.java) this
    else Arrays.copyOf(this, this.size, Array<Any?>::class.java)

/**
 * Returns an immutable list containing only the given [element].
 */
fun <T> listOf(element: T): List<T> = Collections.singletonList(element)
