/*
 * Trims leading and trailing whitespace and returns it as a CharSequence.
 */
package unnamed

open class Strings {
    companion object {
        fun trim(s: String): CharSequence = s.trim()
    }
}
