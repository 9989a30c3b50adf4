/*
 * Verifies an RSA signature with SHA-256 over the UTF-8 bytes of a text, using a Base64 X.509
 * public key. A null text or signature returns false, and so does any failure decoding, parsing or
 * verifying.
 */
package unnamed

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a SHA256withRSA signature over a text against a Base64 X.509 public key.
 */
object SignatureVerifier {
    fun verify(content: String?, signature: String?, publicKey: String): Boolean {
        if (content == null || signature == null) {
            return false
        }
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(key)
            verifier.update(content.toByteArray(Charsets.UTF_8))
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }
}
