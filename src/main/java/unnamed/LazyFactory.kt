package unnamed

/**
 * Wraps the initializer in ValueSupplierImpl; nothing here calls it.
 */
fun <T> createLazy(initializer: NoArgFunction<out T>): ValueSupplier<T> = ValueSupplierImpl(initializer)
