/*
 * Extension helpers: a bounds-checked character lookup that returns null outside 0..lastIndex, and
 * an Iterable view over the characters.
 */
package unnamed

fun CharSequence.getOrNull(index: Int): Char? = if (index < 0 || index > lastIndex) null else get(index)

fun CharSequence.asIterable(): Iterable<Char> = if (this is String && isEmpty()) emptyList() else object : Iterable<Char> {
    override fun iterator(): Iterator<Char> = this@asIterable.iterator()
}
