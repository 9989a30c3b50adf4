/*
 * Builds random passwords from a character pool chosen by flags. generate() builds the pool from
 * either the custom set or the enabled built-in groups. It drops duplicates and, when enabled,
 * excluded and ambiguous characters, then draws from the pool with SecureRandom until length is
 * reached. isValid() repeats the pool building and filtering and reports whether any character is
 * left; it does not check length.
 */
package unnamed

import android.text.TextUtils
import java.security.SecureRandom

class PasswordGenerator {

    var useUppercase: Boolean = false
    var useLowercase: Boolean = false
    var useDigits: Boolean = false
    var useSymbols: Boolean = false
    var useCustomSet: Boolean = false
    var useExcludeChars: Boolean = false
    var excludeAmbiguous: Boolean = false
    var customSet: String? = null
    var excludeChars: String = ""
    var ambiguousChars: String = "iI1lLoO0"
    var length: Int = 0
    var allowRepeats: Boolean = true

    fun generate(): String {
        val random = SecureRandom()
        var characters = ""
        val password = StringBuilder()

        if (useCustomSet) {
            // The custom set replaces the built-in groups entirely, and a null set gives an empty
            // pool.
            characters = customSet ?: ""
        } else {
            if (useUppercase)
                characters += "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            if (useLowercase)
                characters += "abcdefghijklmnopqrstuvwxyz"
            if (useDigits)
                characters += "0123456789"
            if (useSymbols)
                characters += "!?.,;:()[]{}<>^°\"\\/§\$%&#=+-"
        }

        val listChars: MutableList<String> = ArrayList()

        for (i in 0 until characters.length) {
            val c = characters[i]
            val str = c.toString()

            // Only the first occurrence of each character is kept, so repeats in a custom set do
            // not weight the draw.
            if (!listChars.contains(str)) {
                // excludeChars is honoured here only when useExcludeChars is set.
                if (useExcludeChars) {
                    if (excludeChars.contains(str))
                        continue
                }

                // This applies whether or not useExcludeChars is set; with the default
                // ambiguousChars it removes, for example, both 'O' and '0'.
                if (excludeAmbiguous) {
                    if (ambiguousChars.contains(str))
                        continue
                }

                listChars.add(str)
            }
        }

        // Aufbau des Passworts
        val charSet = TextUtils.join("", listChars.distinct())
        if (charSet.isNotEmpty()) {

            // Without repeats, the pool must hold at least length characters or the loop could
            // never end. For example, ten digits cannot fill a twelve-character password, so the
            // result is an empty string.
            if (allowRepeats || (charSet.length >= length)) {
                // A length of zero or less leaves the password empty.
                while (password.length < length) {
                    val ix = random.nextInt(charSet.length)
                    val str = charSet.substring(ix, ix + 1)
                    // A character already used is discarded and drawn again, so no-repeat
                    // generation slows as the pool runs out.
                    if (allowRepeats || (!password.contains(str))) {
                        password.append(str)
                    }
                }
            }
        }

        return password.toString()
    }

    fun isValid(): Boolean {
        var characters = ""

        if (useCustomSet) {
            characters = customSet ?: ""
        } else {
            if (useUppercase)
                characters += "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            if (useLowercase)
                characters += "abcdefghijklmnopqrstuvwxyz"
            if (useDigits)
                characters += "0123456789"
            if (useSymbols)
                characters += "!?.,;:()[]{}<>^°\"\\/§\$%&#=+-"
        }

        if (characters.isEmpty()) {
            return false
        }

        // The filter works character by character, so the pool "abc" with excludeChars "abc" is
        // invalid.
        if (useExcludeChars || excludeAmbiguous) {
            val filteredCharacters = characters.filter {
                val excludedByDisallowedSet =
                    useExcludeChars && excludeChars.contains(it)
                val excludedByAmbiguousSet =
                    excludeAmbiguous && ambiguousChars.contains(it)
                !excludedByDisallowedSet && !excludedByAmbiguousSet
            }
            return filteredCharacters.isNotEmpty()
        }

        return true
    }
}
