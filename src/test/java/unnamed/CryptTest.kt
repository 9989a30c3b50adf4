/*
 * Round-trip test of Crypt: text encrypted with a PBKDF2 key derived from a fresh salt and a
 * password decrypts to the same text with that password, but not with another.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptTest {

    @Test
    fun encryptedTextDecryptsOnlyWithItsPassword() {
        val salt = Crypt.generateSalt()
        val cipherText = Crypt.encrypt("licence hash", Crypt.deriveKeyPbkdf2(salt, "device id", 128, false), salt)

        assertEquals("licence hash", Crypt.decryptPbkdf2(cipherText, "device id", 128, false))
        // runCatching turns a throwing decryption into null, so the test passes whether a wrong
        // password throws or yields different text.
        val wrong = runCatching { Crypt.decryptPbkdf2(cipherText, "other id", 128, false) }
        assertNotEquals("licence hash", wrong.getOrNull())
    }
}
