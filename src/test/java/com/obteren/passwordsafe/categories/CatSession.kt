package com.obteren.passwordsafe.categories

import com.obteren.passwordsafe.main.MainSession
import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.login.LoginActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.Account
import unnamed.App
import unnamed.CategoryRepository
import unnamed.DatabaseHelper
import unnamed.PasswordEntry
import unnamed.PremiumStatus
import unnamed.SessionManager
import java.time.Duration

/**
 * Steps the category, element and statistics tests share: a first login made on the login
 * screen, and entries saved the way the entry editor saves them.
 */
object CatSession {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (and its animations) forward by the given time. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitFor(done: () -> Boolean) = MainSession.waitFor(done)

    /** Creates the database on the login screen; the session is then open as after any login. */
    fun login() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT)
        App.reset()
        SessionManager.clearSession(app, false)
        PremiumStatus.setPremiumEnabled(false)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editPassword).setText("secret")
        login.findViewById<EditText>(R.id.editPassword2).setText("secret")
        login.findViewById<MaterialButton>(R.id.btnConfirm).performClick()
        var started: Intent? = null
        waitFor {
            started = shadowOf(login).nextStartedActivity
            started != null
        }
        assertEquals("com.obteren.passwordsafe.main.MainActivity", started?.component?.className)
        waitFor { login.isFinishing }
    }

    fun elementId(name: Int): Int =
        App.getInstance().catalog!!.findByName(app.getString(name))!!.id

    /** Saves an entry with the given (element id, value) pairs and reloads the session's lists. */
    fun addEntry(title: String, vararg values: Pair<Int, String>): PasswordEntry {
        val helper = DatabaseHelper.getInstance(app)
        val entry = PasswordEntry(-1, null, null, null, null, app, false, helper)
        entry.setTitle(title)
        values.forEachIndexed { i, (elementId, value) ->
            entry.elements.addElement(Account(-1, app, helper).apply {
                setElementId(elementId)
                setValue(value)
                setOrder(i + 1)
            })
        }
        entry.saveToDatabase(helper, app)
        CategoryRepository.refresh(app)
        return App.getInstance().entryList!!.entries.first { it.getTitle() == title }
    }
}
