package unnamed

public interface n70<T, R> : o70<R>, y50<T, R> {
    public interface a<T, R> : k70<R>, y50<T, R>

    public fun b(): a<T, R>

    /**
     * Operator form, so callers can write x[v] to get an R.
     */
    public operator fun get(v: T): R
}
