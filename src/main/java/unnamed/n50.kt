package unnamed

interface n50 {
    /**
     * A single call with no arguments that may return null.
     */
    fun invoke(): Any?
}
