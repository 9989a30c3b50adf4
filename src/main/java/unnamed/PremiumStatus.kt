/*
 * Holds the premium flag in memory and recomputes it from two stored values, an encrypted payload
 * and a hash. refreshPremium decrypts the payload with a key based on the device's Android ID and
 * sets the flag only if the result matches the stored hash. saveLicense writes both values but
 * does not update the flag, so refreshPremium must run afterwards. The flag reads false until one
 * of these setters runs.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log

@SuppressLint("HardwareIds")
class PremiumStatus {
    companion object {
        /**
         * Kept per process and not persisted; the aliases below all read or write this one value.
         */
        private var premium: Boolean = false
        fun isPremiumEnabled(): Boolean {
            return premium
        }

        fun setPremiumEnabled(premium: Boolean) {
            this.premium = premium
        }

        fun isPremium(): Boolean = isPremiumEnabled()
        fun isPro(): Boolean = isPremiumEnabled()
        fun check(): Boolean = isPremiumEnabled()
        fun setPremium(premium: Boolean) = setPremiumEnabled(premium)
        fun setPurchaseToken(token: String?, c: Context?) = saveLicense(token, c)
        fun initialize(c: Context?) = refreshPremium(c)

        /**
         * A null context leaves the flag as it was.
         */
        fun refreshPremium(c: Context?) {
            if (c == null) return

            // If we have no licence, then also no premium
            if (AppSettings.Accessors.getPayload(c) == "" || AppSettings.Accessors.getHash(c) == "") {
                setPremiumEnabled(false)
            } else {
                // Any decryption exception yields an empty code, which fails the comparison below.
                var code: String = try {
                    Crypt.decryptPbkdf2(
                        AppSettings.Accessors.getPayload(c),
                        Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID),
                        128,
                        false
                    )
                } catch (e: Exception) {
                    ""
                }
                // Premium requires a non-empty decrypted code that equals the stored, non-empty
                // hash.
                setPremiumEnabled(AppSettings.Accessors.getHash(c) != "" && code != "" && code == AppSettings.Accessors.getHash(
                    c
                ));
            }

            // Logging happens only when isUnsupported returns true.
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(c, "premiumCache: ${isPremiumEnabled()}")
            }
        }

        /**
         * A null key clears both stored values, which makes the next refreshPremium turn premium
         * off.
         */
        fun saveLicense(licenseKey: String?, c: Context?) {
            if (licenseKey != null && c != null) {
                try {
                    // Store the SHA-512 hash of the key
                    var appLicenseCheckHash = DebugLog.sha512(licenseKey)
                    (AppSettings.Accessors).setHash(c, appLicenseCheckHash)

                    // Encrypt the hash with a key derived from the Android ID and a new salt
                    var salt = Crypt.generateSalt()
                    // If key derivation or encryption throws, the new hash stays stored while the
                    // payload keeps its old value, so the next refresh fails unless the old
                    // payload decrypts to the same hash.
                    var key = Crypt.deriveKeyPbkdf2(
                        salt,
                        Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID),
                        128, false
                    )
                    (AppSettings.Accessors).setPayload(c, Crypt.encrypt(appLicenseCheckHash, key, salt))
                } catch (e: Exception) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(c, Log.getStackTraceString(e))
                    }
                }
            } else {
                (AppSettings.Accessors).setHash(c, "")
                (AppSettings.Accessors).setPayload(c, "")
            }
        }
    }
}
