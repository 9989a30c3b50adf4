/*
 * Empties the private "cred" shared preferences file through the application context; a null
 * context does nothing.
 */
package unnamed

import android.content.Context

/**
 * Utility object for managing credential preferences.
 */
object CredentialPrefs {
    @JvmStatic
    fun clearCredentials(context: Context?) {
        context?.applicationContext
            ?.getSharedPreferences("cred", Context.MODE_PRIVATE)
            ?.edit()
            ?.clear()
            ?.apply()
    }
}
