/*
 * Drives the unlock screen. A typed password, or one decrypted from the Android keystore after a
 * biometric prompt, is URL-encoded into the companion object and passed to doLogin on a worker
 * thread. doLogin creates the database file when it is missing and tries key sizes 256, 128 and
 * 192 until a helper exposes a db. It then upgrades the database, loads categories, catalog and
 * entries into the App singleton and starts MainActivity. A failure posts wrongPasswordRunnable,
 * which lowers the security level that updateLoginTries turns into a self-destruction wipe at
 * zero. onCreate must set the layout before any findViewCached lookup, and onResume either
 * forwards an unlocked session or resets all state and restarts the biometric flow.
 */
package com.obteren.passwordsafe.login

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.widget.PopupMenu
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainActivity
import com.obteren.passwordsafe.pref.Preferences_Restore_Activity
import com.obteren.passwordsafe.ui.views.BaseActivity

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Date
import java.util.HashMap

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

import net.sqlcipher.database.SQLiteDatabase

import unnamed.AboutDialog
import unnamed.ActivityDismisser
import unnamed.AlarmHelper
import unnamed.App
import unnamed.AppSettings
import unnamed.Catalog
import unnamed.CategoryList
import unnamed.CategoryRepository
import unnamed.CredentialPrefs
import unnamed.Crypt
import unnamed.DatabaseTasks
import unnamed.DebugLog
import unnamed.DatabaseHelper
import unnamed.EntryManager
import unnamed.FieldHelper
import unnamed.FontType
import unnamed.KeyStoreHelper
import unnamed.LoginRetryHandler
import unnamed.MainThreadExecutor
import unnamed.NotificationIconHelper
import unnamed.PasswordEntryList
import unnamed.PasswordReminderDialogs
import unnamed.PermissionChecks
import unnamed.PremiumStatus
import unnamed.SessionManager
import unnamed.TypefaceProvider
import androidx.appcompat.app.AlertDialog
import unnamed.showSnackbar

/**
 * The login screen of the application.
 *
 * Lets the user enter the password (or use biometrics) to open the
 * encrypted database, creates a new database if none exists yet and
 * offers restoring a database.
 */
abstract class AbsLoginActivity() : BaseActivity(), TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {

  /**
   * The values are held per process rather than per activity instance, so the worker thread that
   * runs doLogin and outside code reach them through these accessors; setKeySize allows the size
   * to be changed from outside.
   */
  companion object {

    /**
     * The key size used to open the database; kept at runtime only.
     */
    private var keySize = 0

    /**
     * The password that has been requested and is url-encoded
     */
    private var encodedPassword: String = ""

    /**
     * Stays 0 until a login attempt. doLogin sets it to 256, then steps through 256, 128 and 192
     * while opening, and resets it to 0 only on success, so after a failed attempt it keeps the
     * last size tried, e.g. 192 when all three fail.
     */
    fun getKeySize(): Int = keySize

    /**
     * Holds the password URL-encoded in UTF-8, so "a b&" is stored as "a+b%26". It is emptied
     * after a successful login and on logout, back and resume.
     */
    fun getEncodedPassword(): String = encodedPassword

    fun setKeySize(size: Int) {
      keySize = size
    }
  }

  /**
   * Holds the dialog from LoginRetryHandler.showDialog in onCreate; setupBiometricLogin does not
   * open the prompt while it is showing, and onDestroy dismisses it.
   */
  private var promptDialog: AlertDialog? = null
  /**
   * Spinner shown while doLogin runs on the worker thread; any previous one is dismissed before a
   * new one is created, so only one is tracked.
   */
  private var progressDialog: ProgressDialog? = null
  /**
   * Set once the biometric permission request has been answered, so the denial toast and the
   * request are not repeated on later resumes of this activity.
   */
  private var permissionGranted = false
  /**
   * Created lazily by findViewCached and never cleared in this class, so cached entries stay tied
   * to the content view set in onCreate.
   */
  private var viewCache: HashMap<Int, View?>? = null

  /**
   * The title depends on PremiumStatus.isPro(), so it is rebuilt whenever the base class passes on
   * billing updates.
   */
  override fun notifyBillingFragments() {
    super.notifyBillingFragments()
    updateTitle()
  }

  /**
   * Drops the encoded password held in the companion before the base class handles the logout.
   */
  override fun onLogout(context: Context) {
    encodedPassword = ""
    super.onLogout(context)
  }

  /**
   * Opens the biometric prompt only on API 23+ with the permission granted, a stored keystore
   * password and fingerprint hardware available. Otherwise it hides the biometric button and, on
   * API 23+ without the permission, clears saved credentials and requests the permission with
   * request code 1, which onRequestPermissionsResult handles.
   */
  @SuppressLint("InlinedApi")
  private fun setupBiometricLogin() {

    if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M) && PermissionChecks.hasBiometricPermission(this)) {
      if (KeyStoreHelper.hasStoredPassword(this) &&
        KeyStoreHelper.isFingerprintAvailable(this)) {
        findViewCached<LinearLayout>(R.id.biometricContainer).visibility = View.VISIBLE
        // Tapping the container runs this same method again, which reopens the prompt when no
        // other dialog is showing.
        findViewCached<LinearLayout>(R.id.biometricContainer).setOnClickListener {
          this@AbsLoginActivity.setupBiometricLogin()
        }

        //This method is triggered when the activity resumes.
        //Because of that, it has to be ensured that never more
        //than exactly one dialog is present at the same time.
        if (supportFragmentManager.findFragmentByTag(AboutDialog::class.java.simpleName) != null) {
          return
        }

        // The retry dialog from onCreate comes first; its listener dismisses it and then calls
        // this method again.
        if(promptDialog != null && promptDialog!!.isShowing)
        {
          return
        }

        val executor = MainThreadExecutor()
        val biometricPrompt = BiometricPrompt(this, executor,
          object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int,
                                               errString: CharSequence) {
              super.onAuthenticationError(errorCode, errString)
              // Lockouts show the system message as a toast. The negative button, labelled with
              // the cancel string, opens the retry dialog without a listener. All other error
              // codes are ignored.
              when (errorCode) {
                BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                -> {
                  Toast.makeText(this@AbsLoginActivity, errString,
                      Toast.LENGTH_LONG)
                    .show()
                }
                BiometricPrompt.ERROR_NEGATIVE_BUTTON
                -> {
                  LoginRetryHandler.showDialog(
                      this@AbsLoginActivity, null)
                }
                else -> {
                  //Ignore
                }
              }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
              super.onAuthenticationSucceeded(result)
              // Success only starts the keystore decryption; the authentication result is not
              // used, because loginWithFingerprint fetches the key by its alias.
              loginWithFingerprint(this@AbsLoginActivity)
            }
          })
        // When implicit recognition is allowed in settings, confirmation is not required, so
        // passive biometrics can finish without an extra tap.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_description))
            .setNegativeButtonText(getString(R.string.CANCEL))
            .setConfirmationRequired(!AppSettings.getAllowImplicitBiometricRecognition(this))
            .build()
        // authenticate can throw SecurityException; it becomes a toast, and the password field
        // stays usable.
        try {
          biometricPrompt.authenticate(promptInfo)
        } catch (e: SecurityException) {
          Toast.makeText(this, "Cannot initialize biometric login service.",
              Toast.LENGTH_LONG)
            .show()
        }
        // Returning here means the hide-and-clear code below only runs when biometric login is not
        // offered.
        return
      }
    }
    findViewCached<LinearLayout>(R.id.biometricContainer)
        .visibility = View.GONE

    //Early abort
    if (!DebugLog.isApiAtLeast(Build.VERSION_CODES.M)) {
      return
    }

    if (PermissionChecks.hasBiometricPermission(this)) {
      if (KeyStoreHelper.hasStoredPassword(this) &&
        KeyStoreHelper.isFingerprintAvailable(this)) {
        CredentialPrefs.clearCredentials(this)
      }
    } else {
      // Without the permission, saved biometric credentials are cleared on every call.
      CredentialPrefs.clearCredentials(this)
      if (KeyStoreHelper.isFingerprintAvailable(this) && !permissionGranted) {
        Toast.makeText(this, getString(R.string.Permission_Denied_Fingerprint),
            Toast.LENGTH_LONG)
          .show()
        // USE_BIOMETRIC exists from API 28 on; older versions request USE_FINGERPRINT instead.
        // Both use request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          requestPermissions(arrayOf(Manifest.permission.USE_BIOMETRIC), 1)
        } else {
          @Suppress("DEPRECATION")
          requestPermissions(arrayOf(
              Manifest.permission.USE_FINGERPRINT), 1)
        }
      }
    }
  }

  /**
   * Runs on the worker thread started by onConfirm or loginWithFingerprint. Failures lead to
   * wrongPasswordRunnable, nativeLoadFailedCallback, or only a debug log when
   * AppSettings.isUnsupported().
   */
  private fun doLogin(password: String, loginFromCredentialManager: Boolean) {
    Crypt.initialize()
    encodedPassword =
        if (password == "") {
          URLEncoder.encode(findViewCached<EditText>(R.id.editPassword).text.toString(),
              "UTF-8")
        } else {
          URLEncoder.encode(password, "UTF-8")
        }
    // 256 is the size in effect when a new database is created in the branch below.
    keySize = 256
    var dbHandler: DatabaseHelper? = null
    //No database exists yet: create a new one with key size 256
    if (!DatabaseHelper.databaseFileExists(this)) {
      try {
        // Any file at the configured database path is deleted before the helper creates a fresh
        // one with the encoded password.
        val dbFile = File(AppSettings.getDatabaseFile(this))
        if (dbFile.exists()) {
          dbFile.delete()
        }

        //Create the database file and initialize it with tables
        dbHandler = DatabaseHelper.getInstanceWithKey(this, encodedPassword)
        // An UnsatisfiedLinkError from table creation is swallowed here. The libraries are loaded
        // again below, where the same error reaches nativeLoadFailedCallback.
        try {
          dbHandler.createTables()
          dbHandler.upgradeDatabase(applicationContext)
          dbHandler.close()
        } catch (e: UnsatisfiedLinkError) {
        }
      } catch (e: Exception) {

        if (AppSettings.isUnsupported()) {
          DebugLog.log(this,
              Log.getStackTraceString(e))
        }
      } catch (e: UnsatisfiedLinkError) {
        // Opening the new file failed to link, so the reference is cleared before the open loop
        // runs.
        dbHandler = null
      }
    }

    // Becomes true only when a helper exposes a non-null db. It chooses between entering the app
    // and the wrong-password path, and in finally between finish() and closing the helper.
    var databaseReadyForUse = false
    try {
      try {
        // Loads the SQLCipher native libraries; an UnsatisfiedLinkError here goes to the outer
        // catch and nativeLoadFailedCallback.
        SQLiteDatabase.loadLibs(this)

        //Try the key sizes in turn until the database can be opened
        val sizes = intArrayOf(256,128,192)

        // Only the companion keySize changes between attempts, so a database that opens with 128
        // is found on the second pass. Exceptions only reach the debug log, and the loop stops at
        // the first size whose helper has a non-null db.
        for(size in sizes) {
          keySize = size
          try {
            dbHandler = DatabaseHelper.getInstanceWithKey(this, encodedPassword)
            if (dbHandler.db != null) {
              databaseReadyForUse = true
              dbHandler.createTables()
            }
          } catch (e: Exception) {
            if (AppSettings.isUnsupported()) {
              DebugLog.log(this,
                  Log.getStackTraceString(e))
            }
          }
          if (databaseReadyForUse) {
            break
          }
        }
      } catch (e: SQLiteDatabaseCorruptException) {
      }

      // A helper that never produced a db is closed before the wrong-password path.
      if(!databaseReadyForUse && dbHandler != null) {
        dbHandler.close()
      }

      if (databaseReadyForUse) {
        if(dbHandler == null) {
          dbHandler = DatabaseHelper.getInstanceWithKey(this, encodedPassword)
        }

        if (dbHandler != null && dbHandler.db != null) {
          if (dbHandler.db!!.isOpen) {
            // Databases below version 59 get an automatic backup, called with 59 and the current
            // version, before createTables and upgradeDatabase run.
            if (59 > dbHandler.db!!.version) {
              DatabaseTasks.autoBackup(59, dbHandler.db?.version,
                  false, this)
            }
            dbHandler.createTables()
            dbHandler.upgradeDatabase(this)
            // From version 40 on, the session records 256 whichever size opened the file; e.g. a
            // version-59 database opened on the 128 pass still stores 256 in App.
            if (dbHandler.db!!.version >= 40) {
              keySize = 256
            }
          }
        }
        // Only password logins update the reminder's last check time; biometric logins leave it
        // unchanged.
        if (!loginFromCredentialManager) {
          PasswordReminderDialogs.setLastCheckTime(this,
              Date().time)
        }

        //Reset the security level to its original value
        AppSettings.setSecurityLevel(this,
            AppSettings.getSelfDestructionInterval(this))
        // onResume only forwards to MainActivity while this flag is false, and onCreate resets App
        // when it is true.
        AppSettings.setForceLogout(this, false)

        //Load tables into memory
        if (dbHandler != null && dbHandler.db != null) {
          val db = dbHandler.db
          if (db != null && db.isOpen) {
            // Memory security is turned off only around the three loads below and turned on again
            // right after them.
            dbHandler.disableMemorySecurity()

            // Each list is replaced by a new instance and then filled from this helper, so the
            // data comes only from the database just opened.
            App.getInstance()
                .setCategoryList(CategoryList())
            App.getInstance()
                .getCategoryList()
                ?.load(this,
                    dbHandler)
            App.getInstance()
                .setCatalog(Catalog())
            App.getInstance()
                .getCatalog()
                ?.load(this, dbHandler)
            App.getInstance()
                .setEntryList(PasswordEntryList())
            App.getInstance()
                .getEntryList()
                ?.loadEntries(this, dbHandler)

            dbHandler.enableMemorySecurity()
          }
        }

        //Everything is successful, enter the application
        App.getInstance()
            .setPassword(encodedPassword)
        // After these two calls App holds the session password and size, and the companion copies
        // are cleared just below.
        App.getInstance().setKeySize(keySize)

        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP reuses a MainActivity already in the task and removes any activities above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        keySize = 0
        encodedPassword = ""
        ActivityDismisser.dismiss(this, this)
        startActivity(intent)
      } else {
        // Resets the LoginRetryHandler count to 0; onCreate checks for a 0 count before applying
        // the default tablet settings.
        LoginRetryHandler.setCount(this, 0)
        // View updates are posted to the UI thread because doLogin runs on the worker thread.
        runOnUiThread(wrongPasswordRunnable)
      }
    } catch (e: UnsatisfiedLinkError) {
      e.printStackTrace()
      databaseReadyForUse = false
      // A failed native load triggers an emergency backup and a toast on the UI thread instead of
      // the wrong-password path.
      runOnUiThread(nativeLoadFailedCallback)
    } catch (e: Exception) {
      if (AppSettings.isUnsupported()) {
        DebugLog.log(this,
            Log.getStackTraceString(e))
      }
    } finally {
      // finish() runs whenever databaseReadyForUse is true; otherwise the activity stays open and
      // the helper, if any, is closed.
      if (databaseReadyForUse) {
        finish()
      } else {
        dbHandler?.close()
      }
    }
  }

  /**
   * Marks the field, lowers the security level by one and lets updateLoginTries show or act on the
   * count. For example, level 3 becomes 2 tries left; with self-destruction on, a failure at level
   * 1 reaches 0 and deletes the database files.
   */
  private val wrongPasswordRunnable = Runnable {
    FieldHelper.highlight(this@AbsLoginActivity.findViewCached<EditText>
        (R.id.editPassword),
        baseContext)
    (findViewCached<EditText>(R.id.editPassword))
        .error = resources.getString(R.string.Error_Wrong_Password)

    //Count down the remaining login tries
    AppSettings.setSecurityLevel(baseContext,
        AppSettings.getSecurityLevel(baseContext) - 1)
    updateLoginTries()

    (findViewCached<EditText>(R.id.editPassword))
        .selectAll()
    // The whole entry is selected and focused, so the next try overwrites it.
    ActivityDismisser.focus(
        (findViewCached<EditText>(R.id.editPassword)), baseContext)
  }

  /**
   * Decrypts the stored password with the keystore key under the fixed alias and the stored IV,
   * then hands it to doLogin on a worker thread. Any failure before the thread starts becomes a
   * toast with the exception message.
   */
  private fun loginWithFingerprint(context: Context) {
    try {
      ActivityDismisser.dismiss(context, context as? Activity?)

      //Read the password
      val encryptedBase64 = KeyStoreHelper.getEncryptedPassword(context)
      // The IV and the ciphertext are both stored as Base64. The IV must be the one saved with the
      // ciphertext, otherwise doFinal throws and the catch shows the decrypt error.
      val iv = Base64.decode(KeyStoreHelper.getIv(context), Base64.DEFAULT)
      val encrypted = Base64.decode(encryptedBase64, Base64.DEFAULT)

      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)
      // A missing key makes the safe cast return null; cipher.init then throws, which also ends in
      // the decrypt-error toast.
      val secretKey = keyStore.getKey("PasswordSafe_FP", null) as? SecretKey
      val cipher = Cipher.getInstance(KeyStoreHelper.getTransformation())
      cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
      val decrypted = cipher.doFinal(encrypted)
      // The decrypted text is URL-decoded here, and doLogin encodes it again before use.
      val password = URLDecoder.decode(String(decrypted, Charsets.UTF_8), "UTF-8")

      progressDialog?.dismiss()
      // The worker dismisses this spinner after doLogin returns; onDestroy dismisses it as well.
      progressDialog = ProgressDialog.show(context, "",
          this.resources.getString(R.string.Init_LoginMessage))

      //Access the database in a background thread
      Thread(Runnable {
        try {
          doLogin(password, true)
          progressDialog?.dismiss()
        } catch (e: Exception) {
          if (AppSettings.isUnsupported()) {
            DebugLog.log(
                applicationContext,
                Log.getStackTraceString(e))
          }
          e.printStackTrace()
        }
      }).start()
    } catch (e: Exception) {
      if (AppSettings.isUnsupported()) {
        DebugLog.log(applicationContext,
            "Login ExceptionBlock2")
        DebugLog.log(applicationContext,
            Log.getStackTraceString(e))
      }
      Toast.makeText(context,
          context.getString(R.string.Login_Fingerprint_Error_Decrypt) +
              e.localizedMessage, Toast.LENGTH_LONG).show()
    }
  }

  private fun showAboutDialog() {
    AboutDialog.newInstance(true).show(supportFragmentManager,
        AboutDialog::class.java.simpleName)
  }

  /**
   * Lets the user switch between text and numeric password input; the choice is saved in settings
   * and applied at once.
   */
  private fun showInputTypeMenu() {
    val popup = PopupMenu(this, findViewCached<ImageButton>(R.id.btnChangeInput))
    val inflater = popup.menuInflater
    inflater.inflate(R.menu.context_menu_change_input, popup.menu)
    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
      override fun onMenuItemClick(item: MenuItem?) : Boolean{
        // Any other item leaves the setting unchanged but still reapplies the input settings and
        // consumes the click.
        if (item?.itemId == R.id.context_menu_input_normal) {
          AppSettings.setInputNumeric(applicationContext, false)
        } else if (item?.itemId == R.id.context_menu_input_numeric) {
          AppSettings.setInputNumeric(applicationContext, true)
        }
        applyInputSettings()
        return true
      }
    })
    popup.show()
  }

  /**
   * Request code 30 is the restore screen opened by startRestore. When it comes back cancelled
   * with the storage-denied extra, a snackbar offers this app's system settings page.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == 30 && resultCode == Activity.RESULT_CANCELED && data != null &&
        data.getBooleanExtra("permission_denied_storage", false)) {
      showSnackbar(this, findViewCached<RelativeLayout>(R.id.content),
          R.string.Permission_Denied_Storage_Detailled,
          R.string.Change) {
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
            Uri.parse("package:" + packageName))
        startActivity(intent)
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * The show-password toggle is the only CompoundButton wired to this listener in onCreate.
   */
  override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
    applyInputSettings()
  }

  /**
   * Passes 0 and null as versions, because no database was opened when the native libraries
   * failed.
   */
  private val nativeLoadFailedCallback: () -> Unit = {
    DatabaseTasks.autoBackup(0, null,
        true, this)
    Toast.makeText(baseContext,
        getString(R.string.Error_Failed_Loading_Native_Libraries),
        Toast.LENGTH_LONG).show()
  }

  /**
   * The order of steps matters here. The force-logout reset, theme, session clearing and receiver
   * registration come before super.onCreate, and the layout must be set before the first
   * findViewCached call.
   */
  @SuppressLint("SetTextI18n", "ResourceType")
  override fun onCreate(savedInstanceState: Bundle?) {
    // A pending force logout resets the App singleton before the flag is cleared.
    if (AppSettings.getForceLogout(this)) {
      App.reset()
    }
    AppSettings.setForceLogout(this,
        false)

    applyTheme()
    SessionManager.clearSession(this, true)

    val filter = IntentFilter()
    filter.addAction("com.obteren.passwordsafe.ACTION_LOGOUT")
    // Registers logoutReceiver for the app's logout action string.
    registerReceiver(logoutReceiver, filter)

    super.onCreate(savedInstanceState)

    this.window.setBackgroundDrawable(null)

    //Display the login page
    setContentView(R.layout.activity_login)

    //Show a specific colored header
    val typedValue = TypedValue()
    // The array is built as primary then primary dark, so index 1 is the dark color; the gradient
    // runs from primary at the top to dark at the bottom.
    val attrBound = intArrayOf(R.attr.colorPrimary, R.attr.colorPrimaryDark)
    val typedArray = obtainStyledAttributes(typedValue.data, attrBound)
    val colorStart = typedArray.getColor(1, 0)
    val colorEnd = typedArray.getColor(0, 0)
    typedArray.recycle()
    val gradient = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(colorEnd, colorStart))
    gradient.cornerRadius = 0f
    findViewCached<ConstraintLayout>(R.id.header)
        .background = gradient

    updateTitle()
    (findViewCached<EditText>(R.id.editPassword))
        .setText("")
    (findViewCached<EditText>(R.id.editPassword2))
        .setText("")
    (findViewCached<EditText>(R.id.editPassword))
        .setOnEditorActionListener(this)
    (findViewCached<EditText>(R.id.editPassword2))
        .setOnEditorActionListener(this)
    (findViewCached<ToggleButton>(R.id.btnShowPassword))
        .setOnCheckedChangeListener(this)
    (findViewCached<MaterialButton>(R.id.btnConfirm))
        .setOnClickListener { onConfirm() }
    (findViewCached<MaterialButton>(R.id.btnRestoreDatabase))
        .setOnClickListener { startRestore() }
    (findViewCached<Button>(R.id.btnRestoreDatabase))
        .visibility =
        if (AppSettings.getRestoreDatabaseAllowed(this)) {
          View.VISIBLE
        } else View.GONE
    (findViewCached<ImageButton>(R.id.btnChangeInput))
        .setOnClickListener { showInputTypeMenu() }
    (findViewCached<TextView>(R.id.loginVersionInfo)).setOnClickListener{ showAboutDialog() }

    //Display the version code on the application start page
    try {
      (findViewCached<TextView>(R.id.loginVersionInfo)).text =
          this.resources.getString(R.string.AboutApp_Version) +
              " " +
          (this.packageManager.getPackageInfo(
              this.packageName, 0).versionName +
          " (#" +
              (this.packageManager.getPackageInfo(
                  this.packageName, 0).versionCode).toString() + ")")
    } catch (e: PackageManager.NameNotFoundException) {
    }
    // Depends on the fields and listeners set above. updateLoginTries can already start the
    // self-destruction wipe here when the stored level is at or below zero.
    updatePasswordFieldsVisibility()
    applyInputSettings()
    updateLoginTries()

    //Default layout settings
    if (LoginRetryHandler.getCount(this) == 0 &&
        !AppSettings.getTabletMode(this)) {

      // Runs while the retry count is 0 and tablet mode is off. Split screen is enabled only when
      // the tablet resource is 1, and tablet mode is then set in all cases, so this block does not
      // repeat.
      if (this.resources.getInteger(
              R.integer.tablet) == 1) {
        AppSettings.setSplitScreen(this, true)
      }
      AppSettings.setTabletMode(this, true)
    }

    // Kept in promptDialog so setupBiometricLogin waits for it; the dialog's action dismisses it
    // and starts the biometric prompt.
    promptDialog = LoginRetryHandler.showDialog(this,
            object : LoginRetryHandler.Listener {
              override fun onAction() {
                promptDialog?.dismiss()
                this@AbsLoginActivity.setupBiometricLogin()
              }
            })
  }

  /**
   * Opens the restore screen marked as coming from login, with request code 30, which
   * onActivityResult checks. Preferences_Restore_Activity.filePickerRequested is set before the
   * start.
   */
  private fun startRestore() {
    ActivityDismisser.dismiss(this, this)
    val intent = Intent(this, Preferences_Restore_Activity::class.java)
    intent.putExtra("action", "fromLogin")
    Preferences_Restore_Activity.filePickerRequested = true
    startActivityForResult(intent,
        30)
  }

  /**
   * Validates the fields on the UI thread, then runs doLogin on a worker thread.
   */
  private fun onConfirm() {

    ActivityDismisser.dismiss(this, this)

    if (findViewCached<EditText>(R.id.editPassword).length() > 0) {
      // The second field is visible only when creating a database, and then both entries must
      // match; e.g. "abc" and "abd" mark both fields and stop here. When it is hidden, isEqual is
      // false, but the next check still lets the login proceed.
      val isEqual = findViewCached<EditText>(R.id.editPassword2)
          .visibility == View.VISIBLE &&
          findViewCached<EditText>(R.id.editPassword2)
              .text.toString() ==
          findViewCached<EditText>(R.id.editPassword)
              .text.toString()
      if (!isEqual && findViewCached<EditText>(R.id.editPassword2)
              .visibility == View.VISIBLE) {
        FieldHelper.highlight(findViewCached<EditText>(
            R.id.editPassword), this)
        (findViewCached<EditText>(R.id.editPassword))
            .error = resources.getString(R.string.Error_Password_Not_Equal)
        (findViewCached<EditText>(R.id.editPassword2))
            .error = resources.getString(R.string.Error_Password_Not_Equal)
        return
      }

      progressDialog?.dismiss()
      progressDialog = ProgressDialog.show(this, "",
          this.resources.getString(R.string.Init_LoginMessage))

      //Access the database in a background thread
      Thread(Runnable {
        try {
          // The empty argument makes doLogin read editPassword; false marks a manual login, so the
          // reminder time is updated.
          doLogin("", false)
          progressDialog?.dismiss()
        } catch (e: Exception) {
          if (AppSettings.isUnsupported()) {
            DebugLog.log(
                applicationContext,
                Log.getStackTraceString(e))
          }
          e.printStackTrace()
        }
      }).start()
    } else {
      // An empty field is flagged as required, and no login is started.
      FieldHelper.highlight(findViewCached<EditText>(
          R.id.editPassword), this)
      (findViewCached<EditText>(R.id.editPassword))
          .error = resources.getString(R.string.Error_Required)
    }
  }

  /**
   * Rebuilds the input type, IME flags and typeface of both password fields from settings and the
   * show-password toggle, then restores the cursor position read before the changes.
   */
  private fun applyInputSettings() {

    var cursorPosition = -1

    try {
      cursorPosition = findViewCached<EditText>(R.id.editPassword)
          .selectionStart
    } catch (ignored: Exception) {
    }
    try {
      (findViewCached<EditText>(R.id.editPassword))
          .imeOptions = AppSettings.getIncognitoKeyboardFlag(this)
      (findViewCached<EditText>(R.id.editPassword2))
          .imeOptions = AppSettings.getIncognitoKeyboardFlag(this)
      // With the toggle on, only the first field changes type. The toggle is hidden whenever the
      // second field is shown, so both states stay consistent. The numeric visible case also
      // removes the transformation so the digits show.
      if ((findViewCached<ToggleButton>(R.id.btnShowPassword))
              .isChecked) {

        if (AppSettings.getInputNumeric(this)) {
          (findViewCached<EditText>(R.id.editPassword))
              .inputType = (InputType.TYPE_CLASS_NUMBER
              or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)

          (findViewCached<EditText>(R.id.editPassword))
              .transformationMethod = null
        } else {
          val inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
          (findViewCached<EditText>(R.id.editPassword))
              .inputType = inputType
        }
      } else {
        val inputType: Int

        // In the hidden numeric case both fields get the same type and the dot transformation.
        if (AppSettings.getInputNumeric(this)) {
          inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_NUMBER
          (findViewCached<EditText>(R.id.editPassword))
              .inputType = inputType
          (findViewCached<EditText>(R.id.editPassword))
              .transformationMethod = PasswordTransformationMethod.getInstance()
          (findViewCached<EditText>(R.id.editPassword2))
              .inputType = inputType
          (findViewCached<EditText>(R.id.editPassword2))
              .transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
          inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
          (findViewCached<EditText>(R.id.editPassword))
              .inputType = inputType
          (findViewCached<EditText>(R.id.editPassword2))
              .inputType = inputType
        }
      }

      // Any font setting other than FontType.NORMAL uses the password typeface.
      if (AppSettings.getPasswordFont(this) == FontType.NORMAL) {
        (findViewCached<EditText>(R.id.editPassword))
            .typeface = TypefaceProvider.getDefaultTypeface(this)
        (findViewCached<EditText>(R.id.editPassword2))
            .typeface = TypefaceProvider.getDefaultTypeface(this)
      } else {
        (findViewCached<EditText>(R.id.editPassword))
            .typeface = TypefaceProvider.getPasswordTypeface(this)
        (findViewCached<EditText>(R.id.editPassword2))
            .typeface = TypefaceProvider.getPasswordTypeface(this)
      }

      //Fix cursor position
      if (cursorPosition > -1) {
        (findViewCached<EditText>(R.id.editPassword))
            .setSelection(cursorPosition)
      }
    } catch (e: Exception) {

      // Errors here only reach the debug log, and only when AppSettings.isUnsupported().
      if (AppSettings.isUnsupported()) {
        DebugLog.log(this,
            Log.getStackTraceString(e))
      }
    }
  }

  /**
   * Both dialogs are dismissed and cleared, and the header gradient is detached before the base
   * class tears down.
   */
  override fun onDestroy() {
    progressDialog?.dismiss()
    progressDialog = null
    promptDialog?.dismiss()
    promptDialog = null
    (findViewCached<ConstraintLayout>(R.id.header))
        .background = null
    super.onDestroy()
  }

  /**
   * Done on the first field submits only while the confirmation field is hidden, and Done on the
   * second field always submits. Because && binds tighter than ||, the condition reads (first
   * field and second field hidden) or second field.
   */
  override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    return if (v == null) {
      false
    } else if (v.id == R.id.editPassword &&
        (findViewCached<EditText>(R.id.editPassword2))
            .visibility != View.VISIBLE || v.id == R.id.editPassword2) {
      if (actionId == EditorInfo.IME_ACTION_DONE) {

        //Trigger the confirm button (proceed login)
        (findViewCached<MaterialButton>(R.id.btnConfirm))
            .performClick()
        true
      } else {
        false
      }
    } else {
      false
    }
  }

  /**
   * Back clears the encoded password, the App singleton and the stored session before the default
   * handling runs.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      encodedPassword = ""
      App.reset()
      SessionManager.clearSession(this, true)
    }
    return super.onKeyDown(keyCode, event)
  }

  override fun onPause() {
    super.onPause()

    if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M)) {

      (findViewCached<LinearLayout>(R.id.biometricContainer))
          .setOnClickListener(null)
    }
  }

  /**
   * Request code 1 matches setupBiometricLogin. permissionGranted is set for any answer so the
   * request is not repeated; a grant reruns setupBiometricLogin, and a denial or an empty result
   * shows a toast.
   */
  override fun onRequestPermissionsResult(requestCode: Int,
                                          permissions: Array<String>,
                                          grantResults: IntArray) {
    if (requestCode == 1) {

      // If the request is cancelled, the result arrays are empty.
      permissionGranted = true
      if (grantResults.isNotEmpty() &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setupBiometricLogin()
      } else {
        Toast.makeText(this,
            getString(R.string.Permission_Denied_Fingerprint),
            Toast.LENGTH_LONG).show()
      }
    }
  }

  /**
   * An unlocked App without force logout skips the login screen and refreshes categories before
   * opening MainActivity. Otherwise every session trace is cleared and the fields and the
   * biometric prompt are set up again.
   */
  override fun onResume() {
    super.onResume()

    if (App.getInstance()
            .isUnlocked() && !AppSettings.getForceLogout(this)) {

      CategoryRepository.refresh(applicationContext)
      val intent = Intent(this, MainActivity::class.java)
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
      ActivityDismisser.dismiss(this, this)
      startActivity(intent)
    } else {

      // Cancels the auto-lock alarm, deletes temporary entry files and clears the notification
      // icon before App is reset.
      AlarmHelper.cancelAutoLock(applicationContext)

      EntryManager.deleteTempFiles(this)

      NotificationIconHelper.clear(this)

      encodedPassword = ""
      App.reset()
      (findViewCached<EditText>(R.id.editPassword))
          .setText("")
      (findViewCached<EditText>(R.id.editPassword2))
          .setText("")
      updatePasswordFieldsVisibility()
      // Runs on every resume, so the biometric prompt reopens whenever the screen returns to the
      // front, unless one of the checked dialogs is showing.
      setupBiometricLogin()
    }
  }

  /**
   * Acts only when self-destruction is enabled. It clamps the level to the interval and shows the
   * tries left. At zero or below it resets the level, deletes the database, its journal, the
   * internal backup and the auto backup, and restarts LoginActivity.
   */
  private fun updateLoginTries() {
    if (AppSettings.getSelfDestruction(this)) {

      //Ensure the security level cannot be higher than its max level.
      if (AppSettings.getSelfDestructionInterval(this) < AppSettings.getSecurityLevel(this)) {
        AppSettings.setSecurityLevel(this,
            AppSettings.getSelfDestructionInterval(this))
      }
      if (AppSettings.getSelfDestructionShowTriesLeft(this)) {
        // A level of 1 uses the singular string; every other value uses the plural one.
        if (AppSettings.getSecurityLevel(this) == 1) {
          (findViewCached<TextView>(R.id.tvShowLeftLoginTries)).text = String.format(resources.getString(
              R.string.SelfDestruction_TryLeft),
              AppSettings.getSecurityLevel(this).toString())
        } else { // != 1
          (findViewCached<TextView>(R.id.tvShowLeftLoginTries)).text = String.format(resources.getString(
              R.string.SelfDestruction_TriesLeft),
              AppSettings.getSecurityLevel(this).toString())
        }
      } else {
        (findViewCached<TextView>(R.id.tvShowLeftLoginTries)).visibility = View.INVISIBLE
      }
      // The level is reset first, so the restarted screen starts with the full count again.
      if (AppSettings.getSecurityLevel(this) <= 0) {
        AppSettings.setSecurityLevel(this,
            AppSettings.getSelfDestructionInterval(this))

        // Ensure the internal database directory exists
        var file = File(AppSettings.getDatabaseDir(this))
        // The directory is created if it is missing before the files inside it are deleted.
        if (!file.exists()) {
          file.mkdirs()
        }

        // Delete the database, its journal and the internal backup
        file = File(AppSettings.getDatabaseFile(this))
        if (file.exists()) {
          file.delete()
        }

        file = File(AppSettings.getDatabaseFile(this) + "-journal")
        if (file.exists()) {
          file.delete()
        }

        file = File(AppSettings.getDatabaseDir(this) +
                    "PasswordSafe_internal_bak.db")
        if (file.exists()) {
          file.delete()
        }

        // Delete the auto backup
        val autoBackupFile = File((AppSettings.getExternalDatabaseDir(
            applicationContext) + "/PasswordSafe_AutoBackup.db"))
        if (autoBackupFile.exists()) {
          autoBackupFile.delete()
        }
        // Stored credentials are cleared along with the files.
        CredentialPrefs.clearCredentials(this)
        // CLEAR_TOP rebuilds the login screen; with the database gone,
        // updatePasswordFieldsVisibility shows the two-field create form.
        val intent = Intent(applicationContext,
            LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
      }
    } else {
      (findViewCached<TextView>(R.id.tvShowLeftLoginTries)).visibility = View.INVISIBLE
    }
  }

  /**
   * Focuses the password field unless biometric login is possible. It then shows the single-field
   * login for an existing database, or the two-field create form when no database exists.
   */
  private fun updatePasswordFieldsVisibility() {

    if (!DebugLog.isApiAtLeast(Build.VERSION_CODES.M) ||
        !PermissionChecks.hasBiometricPermission(this) ||
        !(KeyStoreHelper.hasStoredPassword(this)) ||
        !(KeyStoreHelper.isFingerprintAvailable(this))) {
      (findViewCached<EditText>(R.id.editPassword)).requestFocus()
    }

    //Switch components based on whether the database exists or not
    if (DatabaseHelper.databaseFileExists(this)) {
      (findViewCached<TextView>(R.id.tvEnterPasswordHint)).visibility = View.GONE
      (findViewCached<ToggleButton>(R.id.btnShowPassword)).visibility = View.VISIBLE
      (findViewCached<EditText>(R.id.editPassword2)).visibility = View.GONE
    } else {

      // Saved credentials are cleared whenever no database file exists.
      CredentialPrefs.clearCredentials(this)

      //A new password has to be entered twice
      (findViewCached<TextView>(R.id.tvEnterPasswordHint)).visibility = View.VISIBLE
      (findViewCached<ToggleButton>(R.id.btnShowPassword)).visibility = View.GONE
      (findViewCached<EditText>(R.id.editPassword2)).visibility = View.VISIBLE
      (findViewCached<TextView>(R.id.tvShowLeftLoginTries)).visibility = View.INVISIBLE
    }
  }

  /**
   * The lookup is null-checked; pro users see the app name followed by the pro tag.
   */
  private fun updateTitle() {
    val loginTitle = findViewCached<TextView?>(R.id.loginTitle)
    if (loginTitle != null) {
      loginTitle.text = if (PremiumStatus.isPro()) {
        this.resources.getString(R.string
            .app_name) +
            " " + this.resources
            .getString(R.string.Pro_Tag)
      } else {
        this.resources.getString(R.string
            .app_name)
      }
    }
  }

  /**
   * Looks up a view by id and caches it for later lookups.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T : View?> findViewCached(id: Int): T {
    if (viewCache == null) {
      viewCache = HashMap()
    }
    // A missing id caches null, so it is looked up again on the next call. The unchecked cast
    // means a wrong T fails with ClassCastException at the caller.
    var view = viewCache!![id]
    if (view == null) {
      view = findViewById<View>(id)
      viewCache!![id] = view
    }
    return view as T
  }
}
