package unnamed

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * Remembers the SHA-256 of each requesting app's signing certificates on first sight and refuses
 * later requests from a package of the same name with other certificates.
 */
object PackageSignatureVerifier {
    private const val PREFS_FILE = "autofill_package_signatures"

    @Suppress("DEPRECATION")
    fun isValidPackage(context: Context, packageName: String): Boolean {
        val signatures = try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val digest = MessageDigest.getInstance("SHA-256")
        signatures?.forEach { digest.update(it.toByteArray()) }
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val known = prefs.getString(packageName, null)
        if (known == null) {
            prefs.edit().putString(packageName, hash).apply()
            return true
        }
        return known == hash
    }
}
