package unnamed

/**
 * Represents a function that accepts var-args and returns a result.
 *
 * This is a functional interface whose functional method is [invoke].
 *
 * @param R the type of the result of the function
 */
interface VarargsFunction<R> {
    /**
     * Accepts any number of non-null arguments, including none.
     */
    fun invoke(vararg args: Any): R
}
