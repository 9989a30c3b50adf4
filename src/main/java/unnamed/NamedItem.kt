/*
 * Base class for items with a mutable name, ordered by name ignoring case. Null, or any object
 * that is not a NamedItem, compares as an empty name.
 */
package unnamed

import android.annotation.SuppressLint

@SuppressLint("DefaultLocale")
abstract class NamedItem : Comparable<Any?> {

    var name: String = ""

    override fun compareTo(other: Any?): Int {
        val namedItem2 = other as? NamedItem
        val name1 = name
        val name2 = namedItem2?.name ?: ""

        return name1.compareTo(name2, ignoreCase = true)
    }
}
