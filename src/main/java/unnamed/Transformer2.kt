package unnamed

interface Transformer2 {

    /**
     * Both input and output may be null.
     */
    fun transform(input: Any?): Any?
}
