package unnamed

object CollectionUtils {
    fun <T> unmodifiableCopy(list: List<T>): List<T> = java.util.Collections.unmodifiableList(ArrayList(list))
}
