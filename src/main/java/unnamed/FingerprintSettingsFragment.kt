/*
 * Shows the biometric login settings screen: it labels device support and wires a setup entry and
 * a disable entry. Setup runs a BiometricPrompt and, on success, encrypts the app's current
 * password with a key from KeyStoreHelper and saves the ciphertext with its IV, while disable
 * clears the stored credentials. updatePreferenceVisibility alone decides which entries show, and
 * it runs after creation, after setup or disable, and on every resume.
 */
package unnamed

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.core.text.HtmlCompat
import androidx.preference.Preference
import com.obteren.passwordsafe.huawei.R
import javax.crypto.Cipher

open class FingerprintSettingsFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The layout is inflated first because every findPreference call below looks its key up in
        // it.
        setPreferencesFromResource(R.xml.preferences_fingerprint, rootKey)

        // Get the preferences
        val prefTitle: Preference? = findPreference("biometric_status")
        val prefSetup: Preference? = findPreference("biometric_setup")
        val prefDisable: Preference? = findPreference("biometric_disable")
        val prefNote: Preference? = findPreference("biometric_note_hint")

        // Initialize and load the description
        prefNote?.setSummary(HtmlCompat.fromHtml(getString(R.string.Settings_Biometric_Note), HtmlCompat.FROM_HTML_MODE_COMPACT))

        // Initialize and load the description of the setup process
        val prefNoteSetup: Preference? = findPreference("biometric_note_setup")
        prefNoteSetup?.setSummary(HtmlCompat.fromHtml(getString(R.string.Settings_Biometric_Note_Setup), HtmlCompat.FROM_HTML_MODE_COMPACT))

        // Handling for pre-Android M devices.
        if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M) && PermissionChecks.hasBiometricPermission(activity)) {
            // The title reads supported only when all three checks pass: API level at least M,
            // biometric permission held and KeyStoreHelper.isFingerprintReady true.
            if (!KeyStoreHelper.isFingerprintReady(activity)) {
                prefTitle?.setTitle(this.getString(R.string.Settings_Not_Supported))
            } else {
                prefTitle?.setTitle(this.getString(R.string.Settings_Supported))
            }
        } else {
            prefTitle?.setTitle(this.getString(R.string.Settings_Not_Supported))

            // Only a device at M or above that lacks the permission gets the denial toast and a
            // request; below M nothing is requested.
            if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M) && !PermissionChecks.hasBiometricPermission(activity)) {
                Toasts.showToast(this, R.string.Permission_Denied_Fingerprint)

                // Both requests use code 1, the only code onRequestPermissionsResult reacts to.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    requestPermissions(arrayOf(Manifest.permission.USE_BIOMETRIC), 1)
                } else {
                    requestPermissions(arrayOf(Manifest.permission.USE_FINGERPRINT), 1)
                }
            }
        }

        // Listen for changes to the rest preferences
        prefDisable?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // Credentials are cleared before the refresh, so the refresh runs against the
                // cleared state; returning true marks the click as handled.
                CredentialPrefs.clearCredentials(activity)
                this@FingerprintSettingsFragment.updatePreferenceVisibility()
                return true
            }
        }

        prefSetup?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // Without premium the click only shows an info toast, so no prompt or key is ever
                // created.
                if (!PremiumStatus.isPremium()) {
                    Toasts.showInfoToast(this@FingerprintSettingsFragment, R.string.Feature_Only_Available_In_Pro, true)
                    return true
                }
                // Create the callbacks for handling result from the user
                // Note that in case of a success we will directly save the encrypted password.
                // We don't have to get the result from the fingerprint manager because we
                // have the key which we can use for encryption of the password.
                val executor = MainThreadExecutor()
                // Only onAuthenticationSucceeded is overridden, so errors and failed attempts save
                // nothing and leave the entries as they are.
                val biometricPrompt = BiometricPrompt(this@FingerprintSettingsFragment, executor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)

                        try {
                            val password: String? = App.getInstance().password
                            // If createKey or the app password is null, nothing is saved but
                            // visibility is still refreshed.
                            val key = KeyStoreHelper.createKey(activity)

                            // If we have created the key load the current password directly for encryption.
                            if (key != null && password != null) {
                                // Generate the cipher and the iv which we use for encryption
                                val encCipher = Cipher.getInstance(KeyStoreHelper.getAlgorithmName())
                                // Initialising without an IV lets the cipher provider generate
                                // one; it is read back because decryption needs that same IV, so
                                // it is saved beside the ciphertext.
                                encCipher.init(Cipher.ENCRYPT_MODE, key)
                                val iv = encCipher.iv

                                val encrypted: ByteArray? = encCipher.doFinal(password.toByteArray(charset("UTF-8")))
                                // Base64.DEFAULT inserts line breaks in the output.
                                val encryptStr = Base64.encodeToString(encrypted, Base64.DEFAULT)
                                KeyStoreHelper.saveCredentials(activity, encryptStr, iv)
                            }

                            // Update the preference visibilities
                            updatePreferenceVisibility()
                        } catch (ex: Exception) {
                            // The stack trace goes to DebugLog only when
                            // AppSettings.isUnsupported() returns true; the error toast with the
                            // exception message appended is shown in every case.
                            if (AppSettings.isUnsupported()) {
                                DebugLog.log(activity, "Setup ExceptionBlock2")
                                DebugLog.log(activity, Log.getStackTraceString(ex))
                            }

                            Toast.makeText(activity, getString(R.string.Login_Fingerprint_Error_Encrypt) + "\n(" + ex.localizedMessage + ")", Toast.LENGTH_LONG).show()
                        }
                    }
                })
                val builder = BiometricPrompt.PromptInfo.Builder()
                builder.setTitle(getString(R.string.biometric_description))
                // PromptInfo.Builder.build throws unless a negative button text is set when device
                // credentials are not allowed, so the cancel label is required.
                builder.setNegativeButtonText(getString(R.string.CANCEL))
                val biometricInfo = builder.build()

                // Authenticate with the system dialog, the actions will be
                // handled in the callbacks above.
                try {
                    // A SecurityException from authenticate becomes a fixed toast, and the click
                    // still counts as handled.
                    biometricPrompt.authenticate(biometricInfo)
                } catch (e: SecurityException) {
                    Toast.makeText(context, "Cannot initialize biometric login service.", Toast.LENGTH_LONG).show()
                }

                return true
            }
        }

        // The first pass runs after both listeners are set, so the initial screen matches the
        // current premium, device and credential state.
        this.updatePreferenceVisibility()
    }

    /**
     * Worked cases: a supported device with premium shows setup alone when no credentials are
     * stored, otherwise disable, reminder and smart login; without premium, reminder and smart
     * login stay hidden while setup or disable follows the stored state; an unsupported device
     * hides all four.
     */
    fun updatePreferenceVisibility() {
        // We first need to get all toggles members
        val prefSetup: Preference? = findPreference("biometric_setup")
        val prefDisable: Preference? = findPreference("biometric_disable")
        val prefReminder: Preference? = findPreference("fingerprint_reminder")
        val prefSmartLogin: Preference? = findPreference("allowImplicitBiometricRecognition")

        // Handling for pre-Android M devices.
        val deviceUnsupported = !DebugLog.isApiAtLeast(Build.VERSION_CODES.M) || !PermissionChecks.hasBiometricPermission(activity) || !KeyStoreHelper.isFingerprintReady(activity)

        // Update the preference visibilities
        if (!deviceUnsupported && PremiumStatus.isPremium()) {
            if (KeyStoreHelper.hasStoredCredentials(activity)) { // Biometric login is already set up
                prefSetup?.setVisible(false)

                prefDisable?.setVisible(true)
                prefReminder?.setVisible(true)
                prefSmartLogin?.setVisible(true)
            } else {
                prefSetup?.setVisible(true)

                prefDisable?.setVisible(false)
                prefReminder?.setVisible(false)
                prefSmartLogin?.setVisible(false)
            }
        } else {
            prefSetup?.setVisible(!deviceUnsupported && !KeyStoreHelper.hasStoredCredentials(activity))
            prefDisable?.setVisible(!deviceUnsupported && KeyStoreHelper.hasStoredCredentials(activity))

            prefReminder?.setVisible(false)
            prefSmartLogin?.setVisible(false)
        }

        // This check runs last, so below M all four entries end hidden whatever the branches above
        // set.
        if (!DebugLog.isApiAtLeast(Build.VERSION_CODES.M)) {
            prefSetup?.setVisible(false)
            prefDisable?.setVisible(false)
            prefReminder?.setVisible(false)
            prefSmartLogin?.setVisible(false)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 1) {
            // An empty result array, as from an interrupted request, counts as denied and shows
            // the same toast.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toasts.showToast(this, R.string.Permission_Denied_Fingerprint)
            }
        }
    }

    override fun onResume() {
        // Update the preference visibilities
        super.onResume()
        // Refreshing on every resume picks up premium, permission or credential changes made while
        // the fragment was not in the foreground.
        updatePreferenceVisibility()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
