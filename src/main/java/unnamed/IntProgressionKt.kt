package unnamed

/**
 * Returns the last element of the progression from `start` towards `end` with the given `step`,
 * that is `end` moved back to the nearest value congruent to `start` modulo `step`.
 *
 * @throws IllegalArgumentException if the [step] is zero.
 */
fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
    // Example: start 1, end 10, step 4 gives 10 - 1 = 9, since the progression is 1, 5, 9.
    step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
    step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
    else -> throw IllegalArgumentException("Step is zero.")
}

/**
 * Calculates the difference of two values modulo another value.
 * This implementation behaves better than the built-in `%` (rem) operator for negative `a`.
 */
fun differenceModulo(a: Int, b: Int, c: Int): Int {
    return mod(mod(a, c) - mod(b, c), c)
}

fun mod(a: Int, b: Int): Int {
    val mod = a % b
    // Moves a negative remainder into the range 0 to b - 1 for positive b; mod(-3, 5) = 2.
    return if (mod >= 0) mod else mod + b
}
