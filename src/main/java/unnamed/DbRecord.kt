package unnamed

/**
 * A database row with an id; rows compare by id unless a class orders them otherwise.
 */
interface DbRecord : Comparable<Any?> {
    fun getId(): Int

    override fun compareTo(other: Any?): Int = getId().compareTo((other as? DbRecord)?.getId() ?: -1)
}
