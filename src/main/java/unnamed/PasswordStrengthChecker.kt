/*
 * Wraps zxcvbn to score password strength, first reducing each password to a single line of at
 * most 128 characters.
 */
package unnamed

import com.nulabinc.zxcvbn.Strength
import com.nulabinc.zxcvbn.Zxcvbn

class PasswordStrengthChecker
{
    companion object
    {
        // A score of -1 marks a missing password or a failed measurement.
        fun measure(password: String?): Strength {
            if (password != null) {
                val zxcvbn = Zxcvbn()
                return try {
                    // Replacing "\r\n" before "\n" turns each Windows line break into one space:
                    // "ab\r\ncd" becomes "ab cd".
                    var input = password.replace("\r\n", " ")
                    input = input.replace("\n", " ")
                    if (input.length > 128) input = input.substring(0, 128)
                    zxcvbn.measure(input)
                } catch (e: Exception) {
                    Strength().apply { this.score = -1 }
                }
            }
            return Strength().apply { this.score = -1 }
        }

        fun getScore(password: String?): Int {
            return measure(password).score
        }
    }
}
