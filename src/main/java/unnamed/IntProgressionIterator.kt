package unnamed

import java.util.NoSuchElementException

class IntProgressionIterator(first: Int, last: Int, step: Int) : IntIterator() {
    private val last = last
    private val step = step

    // false once the final element has been returned, or when the progression is empty
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    /**
     * An empty progression parks next at last, so the first nextInt call reaches the throw below.
     */
    private var next = if (hasNext) first else last

    override fun hasNext() = hasNext

    override fun nextInt(): Int {
        val value = next
        if (value == this.last) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
