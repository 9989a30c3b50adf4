/*
 * Counts a character as blank if Java sees it as whitespace or as a Unicode space character.
 */
package unnamed

object CharUtils {

    fun isWhitespaceOrSpace(c: Char): Boolean {
        return Character.isWhitespace(c) || Character.isSpaceChar(c)
    }
}
