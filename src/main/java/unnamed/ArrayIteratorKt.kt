/*
 * Returns the given array wrapped in an ArrayIterator, typed as a plain Iterator.
 */
package unnamed

fun <T> iterator(array: Array<T>): Iterator<T> = ArrayIterator(array)
