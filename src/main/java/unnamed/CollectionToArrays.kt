/*
 * Copies a collection's elements into an array and copes with an iterator that yields more or
 * fewer elements than size reported. Both methods presize the array from size and fill it from the
 * iterator. They grow the array by about half when it runs out, and trim or null-terminate it when
 * the iterator ends early.
 */
package unnamed

import java.util.Arrays

object CollectionToArrays {
    val EMPTY_ARRAY = emptyArray<Any?>()
    fun toObjectArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) return EMPTY_ARRAY
        val it = collection.iterator()
        if (!it.hasNext()) return EMPTY_ARRAY
        var result = arrayOfNulls<Any>(size)
        var i = 0
        while (true) {
            result[i++] = it.next()
            if (i >= result.size) {
                if (!it.hasNext()) return result
                // The collection yielded more elements than its size: grow by about half
                var newSize = (i * 3 + 1).ushr(1)
                // If the grown size does not exceed i, it falls back to Int.MAX_VALUE - 2, and it
                // throws OutOfMemoryError once i has already reached that limit. Example: i = 4
                // gives 13 ushr 1 = 6.
                if (newSize <= i) {
                    if (i >= Int.MAX_VALUE - 2) {
                        throw OutOfMemoryError()
                    }
                    newSize = Int.MAX_VALUE - 2
                }
                result = Arrays.copyOf(result, newSize)
            } else if (!it.hasNext()) {
                // With fewer elements than size, the copy is trimmed to exactly i entries.
                return Arrays.copyOf<Any>(result, i)
            }
        }
    }

    fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        var array = array
        val size = collection.size
        if (size == 0) {
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }
        val it = collection.iterator()
        if (!it.hasNext()) {
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }
        // A caller array that is large enough is filled in place. Otherwise a new array of the
        // same component type is created by reflection.
        var result =
            if (size <= array.size) array else java.lang.reflect.Array.newInstance(
                array.javaClass.componentType, size
            ) as Array<Any?>
        var i = 0
        while (true) {
            result[i++] = it.next()
            if (i >= result.size) {
                if (!it.hasNext()) return result
                var newSize = (i * 3 + 1).ushr(1)
                if (newSize <= i) {
                    if (i >= Int.MAX_VALUE - 2) {
                        throw OutOfMemoryError()
                    }
                    newSize = Int.MAX_VALUE - 2
                }
                result = Arrays.copyOf(result, newSize)
            } else if (!it.hasNext()) {
                // When the caller's array is filled, the slot after the last element is set to
                // null. For example, three elements written into an array of length 5 set index 3
                // to null.
                if (result === array) {
                    array[i] = null
                    return array
                }
                return Arrays.copyOf(result, i)
            }
        }
    }
}
