package unnamed

/**
 * Used with javaObjectType, an implementation must also implement ClassProvider or the cast fails.
 */
interface KClassRef<T : Any> : KAnnotatedElement
