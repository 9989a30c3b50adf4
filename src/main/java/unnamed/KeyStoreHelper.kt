/*
 * Groups helpers for unlocking with a fingerprint into a companion object. saveCredentials writes
 * a string plus a Base64 IV to the private preferences file "cred", and getKey, getIv and
 * hasStoredCredentials read them back, returning empty strings when the context is null. createKey
 * generates an AES key in AndroidKeyStore that needs user authentication, for use with the
 * ALGORITHM transformation. Several one-line functions are aliases that only delegate to these
 * helpers.
 */
package unnamed

import androidx.biometric.BiometricManager
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.widget.Toast
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

@Suppress("FunctionName", "PropertyName")
class KeyStoreHelper {

    companion object CredentialStore {

        @SuppressLint("InlinedApi")
        val ALGORITHM = KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7

        @SuppressLint("NewApi")
        fun isFingerprintReady(context: Context?): Boolean {
            if (context == null) {
                return false
            }
            val helper = BiometricManager.from(context)
            // Only BIOMETRIC_SUCCESS counts as ready; a null context is never ready.
            return helper.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }

        fun hasStoredCredentials(context: Context?): Boolean =
                getKey(context) != "" && getIv(context) != ""

        fun hasStoredPassword(context: Context?): Boolean = hasStoredCredentials(context)
        fun hasEncryptedPassword(context: Context?): Boolean = hasStoredCredentials(context)
        fun isFingerprintAvailable(context: Context?): Boolean = isFingerprintReady(context)
        fun isFingerprintEnabled(context: Context?): Boolean = isFingerprintReady(context)
        fun getEncryptedPassword(context: Context?): String = getKey(context)
        fun getTransformation(): String = ALGORITHM
        fun getAlgorithmName(): String = ALGORITHM

        fun saveCredentials(context: Context?, password: String, encryptionIv: ByteArray): Boolean {
            val sharedPrefs = context?.applicationContext?.getSharedPreferences("cred", Context.MODE_PRIVATE)
            val editor = sharedPrefs?.edit()
            editor?.putString("key", password)
            // Base64.DEFAULT output may contain line breaks, and getIv returns that encoded text
            // unchanged.
            editor?.putString("iv", Base64.encodeToString(encryptionIv, Base64.DEFAULT))
            // commit writes synchronously and reports whether the write succeeded; a null context
            // yields false.
            return editor?.commit() ?: false
        }

        fun getKey(context: Context?): String =
                context?.applicationContext?.getSharedPreferences("cred", Context.MODE_PRIVATE)
                        ?.getString("key", "") ?: ""

        fun getIv(context: Context?): String =
                context?.applicationContext?.getSharedPreferences("cred", Context.MODE_PRIVATE)
                        ?.getString("iv", "") ?: ""

        @TargetApi(Build.VERSION_CODES.M)
        fun createKey(context: Context?): SecretKey? {
            try {
                val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                keyGen.init(KeyGenParameterSpec.Builder("PasswordSafe_FP", purposes)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationValidityDurationSeconds(5 * 60)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build())
                return keyGen.generateKey()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                Toast.makeText(context, "Failed to create a symmetric key", Toast.LENGTH_LONG).show()
            } catch (e: NoSuchProviderException) {
                e.printStackTrace()
                Toast.makeText(context, "Failed to create a symmetric key", Toast.LENGTH_LONG).show()
            }

            catch (e: InvalidAlgorithmParameterException) {
                e.printStackTrace()
                Toast.makeText(context, "Failed to create a symmetric key", Toast.LENGTH_LONG).show()
            }

            // Reached only after one of the three caught exceptions, each shown as a long toast;
            // any other exception propagates to the caller.
            return null
        }
    }
}
