package unnamed

/**
 * Null checks on values about to be shown (the checks Kotlin makes on platform values): each
 * throws IllegalStateException for null and returns the value otherwise.
 */
fun checkText(value: String?): String = checkNotNull(value)

fun String?.checkNotNullText(): String = checkNotNull(this)
