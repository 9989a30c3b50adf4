/*
 * Lets the user set a new database password from two matching text fields. A floating action
 * button checks the entries, shows a spinner that can't be cancelled and starts a background
 * thread. The thread rekeys the open database and updates the session password in App. If
 * fingerprint login was ready, it also re-encrypts the new password with a key from
 * KeyStoreHelper. On success or failure the thread posts a message runnable to the UI thread,
 * waits five seconds, dismisses the dialog and notifies the hosting activity if it implements
 * PasswordChangeListener.
 */
package unnamed

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R
import java.net.URLEncoder
import java.nio.charset.Charset
import javax.crypto.Cipher

/**
 * Fragment for changing the database password.
 */
class ChangePasswordFragment : Fragment() {

    /**
     * Shared by the click handler, which creates a new dialog for each accepted change, and by the
     * worker thread and runnables, which update and dismiss it. It is null until the first change,
     * so the runnables do nothing before then.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Posted to the UI thread after a successful rekey. It only swaps the spinner text; the worker
     * thread dismisses the dialog later.
     */
    private val successRunnable = Runnable {
        progressDialog?.setMessage(resources.getString(R.string.Settings_Password_Successfully_Changed))
        progressDialog?.progress = 0
    }

    /**
     * Failure counterpart of successRunnable, posted after the old session password has been put
     * back.
     */
    private val errorRunnable = Runnable {
        progressDialog?.setMessage(resources.getString(R.string.Settings_Password_Change_Error))
        progressDialog?.progress = 0
    }

    /**
     * Needs the fragment's view to exist, since requireView throws before onCreateView or after
     * the view is destroyed.
     */
    fun clearPasswordFields() {
        requireView().findViewById<EditText>(ResourceIds.editNewPassword1).text.clear()
        requireView().findViewById<EditText>(ResourceIds.editNewPassword2).text.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_changepassword_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fab = view.findViewById<FloatingActionButton>(ResourceIds.fab)
        fab.setOnClickListener {
            // Taps are ignored while the app is locked, so a change can only start from an
            // unlocked session.
            if (!App.getInstance().isUnlocked) return@setOnClickListener
            ActivityDismisser.dismiss(context, activity)

            val editTextNewPW1 = requireView().findViewById<EditText>(ResourceIds.editNewPassword1)
            val editTextNewPW2 = requireView().findViewById<EditText>(ResourceIds.editNewPassword2)
            // Only two empty fields count as missing. If just one is empty, the equality check
            // below fails and both fields get the mismatch error.
            if (editTextNewPW1.text.toString().isEmpty() && editTextNewPW2.text.toString().isEmpty()) {
                requireView().findViewById<EditText>(ResourceIds.editNewPassword1).error = resources.getString(R.string.Error_Required)
                requireView().findViewById<EditText>(ResourceIds.editNewPassword2).error = resources.getString(R.string.Error_Required)
            } else {
                val password1 = requireView().findViewById<EditText>(ResourceIds.editNewPassword1).text.toString()
                val password2 = requireView().findViewById<EditText>(ResourceIds.editNewPassword2).text.toString()
                // Example: "abc" and "abc" start the change, while "abc" and "abd" only mark both
                // fields as not equal.
                if (password1 == password2) {
                    progressDialog = ProgressDialog(activity)
                    progressDialog?.setCancelable(false)
                    progressDialog?.setMessage(resources.getString(R.string.Settings_Password_Change_In_Progress))
                    progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progressDialog?.show()

                    val thread = Thread {
                        AlarmHelper.cancelAutoLock(activity)

                        // Save old password in case we need to restore it
                        val oldPassword = App.getInstance().password

                        val dbHelper = DatabaseHelper.getInstance(activity)
                        // Any exception from the rekey or the steps after it lands in the outer
                        // catch, which restores oldPassword. The exceptions are those not caught
                        // by the inner fingerprint and sleep handlers.
                        try {
                            val newKey =
                                URLEncoder.encode(requireView().findViewById<EditText>(ResourceIds.editNewPassword1).text.toString(), "UTF-8")
                            // SQLCipher re-encrypts the whole database with the new key; it refuses
                            // to rekey inside a transaction.
                            dbHelper.database?.rawExecSQL("PRAGMA rekey = '$newKey';")
                            // The session stores the URL-encoded string passed to the rekey, not
                            // the raw field text; for example, "a b" becomes "a+b".
                            App.getInstance().setPassword(newKey)

                            // If fingerprint login was set up, store the new password
                            // encrypted for it after clearing the old credentials.
                            val hadFingerprint = KeyStoreHelper.hasStoredCredentials(context) &&
                                    KeyStoreHelper.isFingerprintReady(context)
                            // The credentials are cleared only after hadFingerprint has been read,
                            // so the check sees the state from before the change.
                            CredentialPrefs.clearCredentials(context)
                            if (hadFingerprint) {
                                try {
                                    val password = App.getInstance().password
                                    val key = KeyStoreHelper.createKey(activity)
                                    // If no key is created or the session password is null,
                                    // nothing is saved and the stored credentials stay cleared.
                                    if (key != null && password != null) {
                                        val cipher = Cipher.getInstance(KeyStoreHelper.ALGORITHM)
                                        cipher.init(Cipher.ENCRYPT_MODE, key)
                                        // The IV comes from cipher.init and is saved with the
                                        // ciphertext, because decryption needs the same IV to
                                        // initialise the cipher.
                                        val iv = cipher.iv
                                        val bytes: ByteArray =
                                            password.toByteArray(Charset.forName("UTF-8"))
                                        val encryptedData = cipher.doFinal(bytes)
                                        val encodedData = Base64.encodeToString(encryptedData, Base64.DEFAULT)
                                        KeyStoreHelper.saveCredentials(activity, encodedData, iv)
                                    }
                                } catch (e: Exception) {
                                    // A failed fingerprint re-encryption does not undo the
                                    // password change. It only reports the error, and the success
                                    // path below still runs.
                                    if (AppSettings.isUnsupported()) {
                                        DebugLog.log(activity, "Setup ExceptionBlock2")
                                        DebugLog.log(activity, Log.getStackTraceString(e))
                                    }
                                    // Toasts must be shown from the UI thread
                                    val message = getString(R.string.Login_Fingerprint_Error_Encrypt) + "\n(" + e.localizedMessage + ")"
                                    // The activity is captured once so the UI callback shows the
                                    // toast on the same activity that posted it.
                                    val currentActivity = activity
                                    currentActivity?.runOnUiThread {
                                        Toast.makeText(
                                            currentActivity,
                                            message,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }

                            try {
                                activity?.runOnUiThread(successRunnable)
                                // Sleeps on the worker thread, not the UI thread, so the success
                                // message stays visible for five seconds before the dialog closes.
                                Thread.sleep(5000)
                                progressDialog?.dismiss()
                                activity?.runOnUiThread {
                                    (activity as? PasswordChangeListener)?.onPasswordChanged()
                                }
                            } catch (e: InterruptedException) {
                                if (AppSettings.isUnsupported()) {
                                    DebugLog.log(activity, Log.getStackTraceString(e))
                                }
                            }
                        } catch (e: Exception) {
                            // Restore the old password in the session state
                            try {
                                // Only the session value is rolled back; no second rekey is issued
                                // here.
                                App.getInstance().setPassword(oldPassword)
                                activity?.runOnUiThread(errorRunnable)
                                Thread.sleep(5000)
                                progressDialog?.dismiss()
                                activity?.runOnUiThread {
                                    (activity as? PasswordChangeListener)?.onPasswordChangeError()
                                }
                            } catch (e1: Exception) {
                                if (AppSettings.isUnsupported()) {
                                    DebugLog.log(activity, Log.getStackTraceString(e1))
                                }
                            }
                            // The original failure is logged after the user-facing handling, and
                            // only when AppSettings.isUnsupported() returns true.
                            if (AppSettings.isUnsupported()) {
                                DebugLog.log(activity, Log.getStackTraceString(e))
                            }
                        }
                    }
                    // The click handler returns right away, so the field errors below are cleared
                    // while the worker may still be running.
                    thread.start()

                    requireView().findViewById<EditText>(ResourceIds.editNewPassword1).error = null
                    requireView().findViewById<EditText>(ResourceIds.editNewPassword2).error = null
                } else {
                    requireView().findViewById<EditText>(ResourceIds.editNewPassword1).error = resources.getString(R.string.Error_Password_Not_Equal)
                    requireView().findViewById<EditText>(ResourceIds.editNewPassword2).error = resources.getString(R.string.Error_Password_Not_Equal)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
