/*
 * Handles the autofill service's sign-in step. When the app is already unlocked, it passes
 * straight on to AutoFillActivity. Otherwise it shows a password form and, where set up, a
 * biometric prompt. Either route gives a key that unlockDatabase uses on a worker thread. It opens
 * the SQLCipher database, loads categories, catalog and entries into the App singleton, and then
 * starts AutoFillActivity. That activity's FillResponse is kept in resultIntent, and the
 * overridden finish() turns resultIntent into RESULT_OK, or RESULT_CANCELED when it is null.
 */
package com.obteren.passwordsafe.autofill

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.service.autofill.FillResponse
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import java.net.URLEncoder
import com.obteren.passwordsafe.login.AbsLoginActivity
import java.security.KeyStore
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sqlcipher.database.SQLiteDatabase
import unnamed.ActivityDismisser
import unnamed.App
import unnamed.AppSettings
import unnamed.AutofillExtras
import unnamed.Catalog
import unnamed.CategoryList
import unnamed.Crypt
import unnamed.DatabaseTasks
import unnamed.DatabaseHelper
import unnamed.DebugLog
import unnamed.FieldHelper
import unnamed.KeyStoreHelper
import unnamed.LoginRetryHandler
import unnamed.MainThreadExecutor
import unnamed.PasswordEntryList
import unnamed.PasswordReminderDialogs
import unnamed.PermissionChecks
import unnamed.PremiumStatus

@TargetApi(Build.VERSION_CODES.O)
class AuthActivity : BaseActivity() {

    /**
     * Shared by the UI thread and the worker threads that dismiss it. Each new dialog first
     * dismisses the old one, so only one is kept.
     */
    private var progressDialog: ProgressDialog? = null

    companion object {

        /**
         * Builds the sender that points the autofill framework at this activity.
         * FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent, so each call
         * gives a fresh sender.
         */
        fun getAuthIntentSender(context: Context): IntentSender {
            val intent = Intent(context, AuthActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            return pendingIntent.intentSender
        }
    }

    /**
     * Null means the sign-in was cancelled. Non-null is the payload that finish() returns with
     * RESULT_OK.
     */
    private var resultIntent: Intent? = null

    /**
     * Posted with runOnUiThread from unlockDatabase's worker thread, because the password field
     * may only be changed on the main thread. Selecting the text lets the user type over the
     * rejected password.
     */
    private val wrongPasswordRunnable = Runnable {
        FieldHelper.markInvalid(findViewById<EditText>(R.id.editPassword), baseContext)
        findViewById<EditText>(R.id.editPassword).error = resources.getString(R.string.Error_Wrong_Password)

        // Reduce one self destruction try
        AppSettings.setSecurityLevel(baseContext, AppSettings.getSecurityLevel(baseContext) - 1)

        findViewById<EditText>(R.id.editPassword).selectAll()
        ActivityDismisser.focusField(findViewById<EditText>(R.id.editPassword), baseContext)
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setBackgroundDrawable(null)

        // In the unlocked case no layout is set, so later findViewById calls use ?. to cope with
        // missing views.
        if (App.getInstance().isUnlocked()) {
            launchAutoFill()
        } else {
            setContentView(R.layout.multidataset_service_auth_activity)

            val confirmationButton = findViewById<MaterialButton>(R.id.confirm)
            confirmationButton.setOnClickListener { verifyPassword() }
            val typedValue = TypedValue()

            // getColor indexes follow this array: 0 is colorPrimary and 1 is colorPrimaryDark.
            // Each falls back to 0 if the attribute does not resolve.
            val attrs = intArrayOf(R.attr.colorPrimary, R.attr.colorPrimaryDark)
            val ta = obtainStyledAttributes(typedValue.data, attrs)
            val colorPrimaryDark = ta.getColor(1, 0)
            val colorPrimary = ta.getColor(0, 0)
            ta.recycle()

            val gradient = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(colorPrimary, colorPrimaryDark))
            gradient.cornerRadius = 0.0f

            findViewById<ConstraintLayout>(R.id.header).background = gradient
            updateLoginTitle()
            prepareLoginScreen()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed here so it does not outlive the activity window. The header may
        // not exist if the layout was never set.
        progressDialog?.dismiss()
        progressDialog = null

        findViewById<ConstraintLayout>(R.id.header)?.background = null

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume while locked, so the biometric prompt comes back after the user
        // returns to the screen. prepareLoginScreen may end the activity if no database file
        // exists.
        if (!App.getInstance().isUnlocked()) {
            prepareLoginScreen()

            showBiometricPrompt()
        }
    }

    /**
     * Clearing resultIntent first makes the overridden finish() report RESULT_CANCELED.
     */
    private fun cancelAuthentication() {
        clearResult()
        finish()
    }

    @SuppressLint("InlinedApi")
    private fun showBiometricPrompt() {

        // These four checks are the negation of the focus check in prepareLoginScreen. When all of
        // them hold, the prompt replaces the focused password field.
        if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M)
                && PermissionChecks.hasBiometricPermission(this)
                && KeyStoreHelper.isFingerprintEnabled(this)
                && KeyStoreHelper.hasEncryptedPassword(this)) {

            findViewById<LinearLayout>(R.id.biometricContainer)?.visibility = View.VISIBLE

            // Tapping the container runs this method again, which builds and shows a new prompt.
            findViewById<LinearLayout>(R.id.biometricContainer)?.setOnClickListener {
                showBiometricPrompt()
            }

            val executor = MainThreadExecutor()
            val biometricPrompt = BiometricPrompt(this,
                    executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int,
                                                   errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Only lockout errors get a toast. Other errors, such as a user cancel, are
                    // silent and leave the password form usable.
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                        Toast.makeText(this@AuthActivity, errString, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // The authentication result is not used. decryptAndLogin reads the key again
                    // from the Android keystore.
                    decryptAndLogin(this@AuthActivity)
                }
            })

            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_description))
                    .setNegativeButtonText(getString(R.string.CANCEL))
                    .build()

            try {
                biometricPrompt.authenticate(promptInfo)
            }catch (e : SecurityException){
                Toast.makeText(this, "Cannot initialize biometric login service.", Toast.LENGTH_LONG).show()
            }
        } else {
            findViewById<LinearLayout>(R.id.biometricContainer)?.visibility = View.GONE
        }
    }

    /**
     * Always called on a worker thread started by verifyPassword or decryptAndLogin.
     * pFromFingerprint only decides whether the reminder check time is reset.
     */
    private fun unlockDatabase(pSecurePass : String, pFromFingerprint: Boolean) {
        Crypt.initialize()
        var vCryptVersion = 256
        var vKeySize = 256
        var vDatabaseOpened = false
        var vDatabaseHelper: DatabaseHelper? = null

        try {
            try {
                // Native libraries must be loaded before any database access. If they are missing,
                // the outer catch turns the UnsatisfiedLinkError into a toast on the UI thread.
                SQLiteDatabase.loadLibs(this@AuthActivity)

                // Open the database up to three times; the key size of the attempt that succeeds is kept
                try {
                    AbsLoginActivity.setKeySize(vKeySize)
                    vDatabaseHelper = DatabaseHelper.getInstanceWithKey(this@AuthActivity, pSecurePass)
                    // An attempt counts only when the helper's db is non-null. Exceptions are
                    // logged only when isUnsupported() is true and are otherwise swallowed, so the
                    // next key size is tried.
                    vDatabaseOpened = vDatabaseHelper.db != null
                    if (vDatabaseOpened) {
                        vDatabaseHelper.createTables()
                    }
                } catch (e: Exception) {
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(this@AuthActivity, Log.getStackTraceString(e))
                    }
                }

                if (!vDatabaseOpened) {
                    vKeySize = 128
                    try {
                        AbsLoginActivity.setKeySize(vKeySize)
                        vDatabaseHelper = DatabaseHelper.getInstanceWithKey(this@AuthActivity, pSecurePass)
                        vDatabaseOpened = vDatabaseHelper.db != null
                        if (vDatabaseOpened) {
                            vDatabaseHelper.createTables()
                        }
                    } catch (e: Exception) {
                        if (AppSettings.isUnsupported()) {
                            DebugLog.log(this@AuthActivity, Log.getStackTraceString(e))
                        }
                    }
                }

                if (!vDatabaseOpened) {
                    vKeySize = 192
                    try {
                        AbsLoginActivity.setKeySize(vKeySize)
                        vDatabaseHelper = DatabaseHelper.getInstanceWithKey(this@AuthActivity, pSecurePass)
                        vDatabaseOpened = vDatabaseHelper.db != null
                        if (vDatabaseOpened) {
                            vDatabaseHelper.createTables()
                        }
                    } catch (e: Exception) {
                        if (AppSettings.isUnsupported()) {
                            DebugLog.log(this@AuthActivity, Log.getStackTraceString(e))
                        }
                    }
                }
            } catch (e: SQLiteDatabaseCorruptException) {
                // the database stays closed
            }

            // A helper left over from a failed attempt is closed. The finally block checks the
            // same condition for exits through an exception.
            if (!vDatabaseOpened && vDatabaseHelper != null) {
                vDatabaseHelper.close()
            }

            if (vDatabaseOpened) {
                if (vDatabaseHelper == null) {
                    vDatabaseHelper = DatabaseHelper.getInstanceWithKey(this@AuthActivity, pSecurePass)
                }
                if (vDatabaseHelper?.db != null && vDatabaseHelper.db!!.isOpen) {
                    // For versions below 59, autoBackup runs before createTables and
                    // upgradeDatabase change the schema.
                    if (59 > vDatabaseHelper.db!!.version) {
                        DatabaseTasks.autoBackup(59, vDatabaseHelper.db?.version, false, this@AuthActivity)
                    }

                    vDatabaseHelper.createTables()
                    vDatabaseHelper.upgradeDatabase(this@AuthActivity)

                    // vCryptVersion stays 256 unless the version is below 40. Then it takes the
                    // size that opened the database. For example, if 256 fails and 128 succeeds, a
                    // version-30 database gives 128, while a version-45 one keeps 256.
                    if (vDatabaseHelper.db!!.version < 40) {
                        vCryptVersion = vKeySize
                    }
                } else {
                    vCryptVersion = vKeySize
                }

                // Only a typed password resets the reminder check time. A biometric login leaves
                // it as it was.
                if (!pFromFingerprint) {
                    PasswordReminderDialogs.setLastCheckTime(this@AuthActivity, Date().time)
                }

                // A successful login resets the remaining tries to the full self-destruction
                // interval. This undoes the decrements made by wrongPasswordRunnable.
                AppSettings.setSecurityLevel(this@AuthActivity, AppSettings.getSelfDestructionInterval(this@AuthActivity))
                AppSettings.setForceLogout(this@AuthActivity, false)

                if (vDatabaseHelper?.db != null && vDatabaseHelper.db?.isOpen == true) {
                    // Memory security is turned off only while the three lists load from this
                    // helper. It is turned back on straight after.
                    vDatabaseHelper.disableMemorySecurity()
                    App.getInstance().setCategoryList(CategoryList())
                    App.getInstance().getCategoryList()
                            ?.load(this@AuthActivity, vDatabaseHelper)
                    App.getInstance().setCatalog(Catalog())
                    App.getInstance().getCatalog()
                            ?.load(this@AuthActivity, vDatabaseHelper)
                    App.getInstance().setEntryList(PasswordEntryList())
                    App.getInstance().getEntryList()
                            ?.loadEntries(this@AuthActivity, vDatabaseHelper)
                    vDatabaseHelper.enableMemorySecurity()
                }

                // The key and crypt version are stored only after the lists have loaded.
                // launchAutoFill then sets resultIntent, so the activity returns RESULT_OK.
                App.getInstance().setPassword(pSecurePass)
                App.getInstance().setKeySize(vCryptVersion)
                ActivityDismisser.dismiss(this@AuthActivity, this@AuthActivity)
                launchAutoFill()
            } else {
                // All three key sizes failed to open the database. The retry handler is told, and
                // the field is marked on the UI thread.
                LoginRetryHandler.onWrongPassword(this@AuthActivity, 0)
                runOnUiThread(wrongPasswordRunnable)
            }
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
            vDatabaseOpened = false
            runOnUiThread(nativeLoadErrorCallback)
        } catch (e: Exception) {
            // Any other failure is only logged, when isUnsupported() is true. No toast is shown
            // and the field is not marked.
            if (AppSettings.isUnsupported()) {
                DebugLog.log(this@AuthActivity, Log.getStackTraceString(e))
            }
        } finally {
            if (!vDatabaseOpened && vDatabaseHelper != null) {
                vDatabaseHelper.close()
            }
        }
    }

    /**
     * The stored password was encrypted with the AndroidKeyStore key "PasswordSafe_FP". IV and
     * ciphertext are kept as Base64, and the plaintext is the URL-encoded password, the key itself. Any failure before
     * the thread starts ends in a toast instead of a login.
     */
    private fun decryptAndLogin(pContext: Context) {
        try {
            ActivityDismisser.dismiss(pContext, if (pContext is Activity) pContext else null)
            val encryptedPassword = KeyStoreHelper.getEncryptedPassword(pContext)
            val iv = Base64.decode(KeyStoreHelper.getIv(pContext), Base64.DEFAULT)
            val ciphertext = Base64.decode(encryptedPassword, Base64.DEFAULT)
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            // If the alias is missing or not a SecretKey, this gives null. cipher.init then throws
            // and the method ends in the error toast.
            val secretKey = keyStore.getKey("PasswordSafe_FP", null) as? SecretKey
            val cipher = Cipher.getInstance(KeyStoreHelper.getTransformation())
            cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
            val decodedBytes = cipher.doFinal(ciphertext)
            val securePass = String(decodedBytes, Charsets.UTF_8)
            progressDialog?.dismiss()

            // The dialog is shown on the UI thread before the worker starts. The worker dismisses
            // it once unlockDatabase returns, whatever the outcome.
            progressDialog = ProgressDialog.show(
                    pContext,
                    "",
                    resources.getString(R.string.Init_LoginMessage))

            // This catch only logs exceptions that escape unlockDatabase. It does not show the
            // decrypt toast, which belongs to the outer catch.
            Thread(Runnable {
                try {
                    unlockDatabase(securePass, true)
                    progressDialog?.dismiss()

                } catch (e: Exception) {
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(applicationContext, Log.getStackTraceString(e))
                    }
                    e.printStackTrace()
                }
            }).start()

        } catch (pE: Exception) {
            if (AppSettings.isUnsupported()) {
                DebugLog.log(applicationContext, "Login ExceptionBlock2")
                DebugLog.log(applicationContext, Log.getStackTraceString(pE))
            }

            Toast.makeText(pContext,
                    pContext.getString(R.string.Login_Fingerprint_Error_Decrypt) + pE.localizedMessage,
                    Toast.LENGTH_LONG)
                    .show()
        }
    }

    private fun clearResult() {
        resultIntent = null
    }

    /**
     * resultIntent is set non-null before the child starts. As a result, every reply from
     * AutoFillActivity finishes with RESULT_OK, with or without a fill response.
     */
    private fun launchAutoFill() {
        this.resultIntent = Intent()

        val intent = intent
        // The flag defaults to true when the extra is absent. The flag and the assist structure
        // are passed to AutoFillActivity unchanged.
        val vAugmentedAutofill = intent.getBooleanExtra(AutofillExtras.getExtraName(), true)
        val vAssistStructure = intent.getParcelableExtra<AssistStructure>(AutofillManager.EXTRA_ASSIST_STRUCTURE)

        val vIntent = Intent(this, AutoFillActivity::class.java)
        vIntent.putExtra(AutofillExtras.getExtraName(), vAugmentedAutofill)
        vIntent.putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, vAssistStructure)

        // Request code 12 is the one onActivityResult matches.
        startActivityForResult(vIntent, 12)
    }

    private fun putFillResponse(pFillResponse: FillResponse?) {
        // A null response or a cleared result leaves the result intent without
        // EXTRA_AUTHENTICATION_RESULT.
        if (pFillResponse != null && resultIntent != null) {
            resultIntent?.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, pFillResponse)
        }
    }

    private fun verifyPassword() {
        val password = findViewById<EditText>(R.id.editPassword)
        // The key is the URL-encoded password, as at the login. A wrong one is marked by
        // wrongPasswordRunnable and may be typed again.
        val securePass = URLEncoder.encode(password.text.toString(), "UTF-8")
        // Dismissing first keeps repeated taps from stacking dialogs.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(this, "", resources.getString(R.string.Init_LoginMessage))
        // Unlike the biometric path, this thread has no catch of its own. unlockDatabase's own
        // catches handle its failures.
        Thread(Runnable {
            unlockDatabase(securePass, false)
            progressDialog?.dismiss()
        }).start()
    }

    /**
     * Every exit, whether cancel, back or the child's reply, goes through here, so the result is
     * set in one place.
     */
    override fun finish() {
        if (resultIntent != null) {
            setResult(RESULT_OK, resultIntent)
        } else {
            setResult(RESULT_CANCELED)
        }
        super.finish()
    }

    private fun prepareLoginScreen() {
        // The password field gets focus only when biometric login cannot be offered.
        if (!DebugLog.isApiAtLeast(Build.VERSION_CODES.M) || !PermissionChecks.hasBiometricPermission(this) || !KeyStoreHelper.isFingerprintEnabled(this) || !KeyStoreHelper.hasEncryptedPassword(this)) {
            findViewById<EditText>(R.id.editPassword)?.requestFocus()
        }
        // Without a database file there is nothing to unlock, so the activity finishes with
        // RESULT_CANCELED.
        if (!DatabaseHelper.databaseFileExists(this)) {
            cancelAuthentication()
        }
    }

    /**
     * Premium users see the app name followed by the Pro tag. Others see the app name alone.
     */
    private fun updateLoginTitle() {
        findViewById<TextView>(R.id.loginTitle)?.text =
                if (PremiumStatus.isPremium()) {
                    resources.getString(R.string.app_name) + " " + resources.getString(R.string.Pro_Tag)
                } else {
                    resources.getString(R.string.app_name)
                }
    }

    override fun onActivityResult(pRequestCode: Int, pResultCode: Int, data: Intent?) {
        when {
            // Other request codes only reach super. Whatever AutoFillActivity returns, this
            // activity finishes, and it carries the FillResponse only on RESULT_OK with that extra
            // present.
            pRequestCode == 12 -> {

                if (pResultCode == RESULT_OK) {
                    if (data?.getParcelableExtra<FillResponse>("AUTO_FILL_FILL_RESPONSE") != null) {
                        putFillResponse(data.getParcelableExtra<FillResponse>("AUTO_FILL_FILL_RESPONSE"))
                    }
                }

                finish()
            }
        }
        super.onActivityResult(pRequestCode, pResultCode, data)
    }

    /**
     * cancelAuthentication clears resultIntent and calls the overridden finish(), which then
     * reports RESULT_CANCELED.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        cancelAuthentication()
    }

    /**
     * Posted with runOnUiThread from unlockDatabase's worker thread when SQLCipher's native
     * libraries fail to load.
     */
    private val nativeLoadErrorCallback: () -> Unit = {
        Toast.makeText(baseContext, this@AuthActivity.getString(R.string.Error_Failed_Loading_Native_Libraries), Toast.LENGTH_LONG).show()
    }
}
