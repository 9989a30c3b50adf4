/*
 * Iterates an array from front to back as a read-only MutableIterator. One index is advanced by
 * next and checked by hasNext, and remove always throws.
 */
package unnamed

import java.util.NoSuchElementException

class ArrayIterator<T>(private val array: Array<T>) : MutableIterator<T> {

    private var index = 0

    public override fun hasNext(): Boolean {
        return index < array.size
    }

    public override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoing the post-increment keeps index at the array size, so hasNext stays false
            // after a failed next.
            index--
            throw NoSuchElementException(e.message)
        }
    }

    public override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

}
