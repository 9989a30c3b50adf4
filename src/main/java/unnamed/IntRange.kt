package unnamed

/**
 * A range of values of type `Int`.
 *
 * @param start first value in the range.
 * @param endInclusive last value in the range (inclusive).
 */
public class IntRange(start: Int, endInclusive: Int) : IntRangeBase(start, endInclusive, 1) {

    val start: Int get() = first

    val endInclusive: Int get() = last

    override fun isEmpty(): Boolean = start > endInclusive

    /**
     * All empty ranges are equal whatever their bounds, which matches their shared hash of -1.
     */
    override fun equals(other: Any?): Boolean = other is IntRange && (isEmpty() && other.isEmpty() ||
            start == other.start && endInclusive == other.endInclusive)

    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * start + endInclusive)

    override fun toString(): String = "$start..$endInclusive"

    companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
