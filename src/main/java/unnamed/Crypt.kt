package unnamed

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password-based AES: PBKDF2 key derivation and AES/CBC encryption whose Base64 output carries the
 * salt and IV in front of the cipher text, so the text and the password alone decrypt it. Keys
 * derived with useCache stay in a session cache until clearKey or wipe.
 */
object Crypt {
    private const val SALT_LENGTH = 16
    private const val IV_LENGTH = 16
    private const val ITERATIONS = 10000

    private val keyCache = HashMap<String, SecretKey>()
    private val random = SecureRandom()

    /**
     * Starts a session with an empty key cache.
     */
    @JvmStatic
    fun initialize() {
        wipe()
    }

    /**
     * Forgets every cached key.
     */
    @JvmStatic
    fun wipe() {
        synchronized(keyCache) {
            keyCache.clear()
        }
    }

    @JvmStatic
    fun clearKey() {
        wipe()
    }

    @JvmStatic
    fun generateSalt(): ByteArray {
        val salt = ByteArray(SALT_LENGTH)
        random.nextBytes(salt)
        return salt
    }

    @JvmStatic
    fun deriveKeyPbkdf2(salt: ByteArray, password: String, keyBits: Int, useCache: Boolean): SecretKey {
        val cacheKey = password + "\u0000" + keyBits + "\u0000" + Base64.encodeToString(salt, Base64.NO_WRAP)
        if (useCache) synchronized(keyCache) { keyCache[cacheKey]?.let { return it } }
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, keyBits)
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        spec.clearPassword()
        val key = SecretKeySpec(raw, "AES")
        if (useCache) synchronized(keyCache) { keyCache[cacheKey] = key }
        return key
    }

    /**
     * Base64 of salt + IV + AES/CBC/PKCS5 cipher text of the UTF-8 plain text.
     */
    @JvmStatic
    fun encrypt(plainText: String, key: SecretKey, salt: ByteArray): String {
        val iv = ByteArray(IV_LENGTH)
        random.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(salt + iv + encrypted, Base64.NO_WRAP)
    }

    /**
     * Reverses encrypt: reads salt and IV from the text, derives the key from the password and
     * decrypts. A wrong password or damaged text throws.
     */
    @JvmStatic
    fun decryptPbkdf2(cipherText: String, password: String, keyBits: Int, useCache: Boolean): String {
        val data = Base64.decode(cipherText, Base64.NO_WRAP)
        val salt = data.copyOfRange(0, SALT_LENGTH)
        val iv = data.copyOfRange(SALT_LENGTH, SALT_LENGTH + IV_LENGTH)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, deriveKeyPbkdf2(salt, password, keyBits, useCache), IvParameterSpec(iv))
        return String(cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.size - SALT_LENGTH - IV_LENGTH), Charsets.UTF_8)
    }
}
