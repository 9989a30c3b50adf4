package com.obteren.passwordsafe.autofill

import com.obteren.passwordsafe.main.MainSession
import android.app.Activity
import android.app.Application
import android.app.assist.AssistStructure
import android.content.Intent
import android.content.IntentSender
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.pref.SettingsSession
import unnamed.AppSettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.App
import unnamed.AutofillDatasetStore

/**
 * Robolectric tests of the autofill service and the authentication and picker activities. They run
 * against a freshly created database unlocked with the password "secret".
 */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun createDatabase() {
        SettingsSession.logOut()
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "secret")
        assertTrue(App.getInstance().isUnlocked())
    }

    private fun waitFor(done: () -> Boolean) = MainSession.waitFor(done)

    /** The login form of an app, as the autofill framework hands it over. */
    private fun loginForm(user: String, password: String): AssistStructure {
        // A throwaway activity hosts the form, because AssistStructure is captured from a live
        // activity's view tree.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = LinearLayout(activity)
        val userField = EditText(activity).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME); setText(user) }
        val passwordField = EditText(activity).apply { setAutofillHints(View.AUTOFILL_HINT_PASSWORD); setText(password) }
        layout.addView(userField)
        layout.addView(passwordField)
        activity.setContentView(layout)
        // Runs pending main-looper work so the views are attached and laid out before the
        // structure is captured.
        shadowOf(Looper.getMainLooper()).idle()
        val structure = AssistStructure(activity, true, 0)
        // The system names the requesting activity after taking the structure.
        structure.setActivityComponent(activity.componentName)
        return structure
    }

    /**
     * Request id 1, with the root view's autofill id as the focused id. The !! fails the test if
     * the root node has no autofill id.
     */
    private fun contextOf(structure: AssistStructure) = FillContext(1, structure, structure.getWindowNodeAt(0).rootViewNode.autofillId!!)

    private fun save(user: String, password: String) {
        val service = Robolectric.buildService(AutoFillService::class.java).create().get()
        var answered = false
        // The SaveCallback is built around a binder stub through its declared constructor, made
        // accessible by reflection.
        val constructor = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
        constructor.isAccessible = true
        val callback = constructor.newInstance(object : ISaveCallback.Stub() {
            override fun onSuccess(intentSender: IntentSender?) {
                answered = true
            }

            override fun onFailure(message: CharSequence?) {
            }
        })
        service.onSaveRequest(SaveRequest(arrayListOf(contextOf(loginForm(user, password))), null, null), callback)
        // Only onSuccess sets the flag. A failure or no answer at all leaves it false and fails
        // the test.
        assertTrue(answered)
    }

    @Test
    fun fillRequestAsksToAuthenticateFirst() {
        val service = Robolectric.buildService(AutoFillService::class.java).create().get()
        var response: FillResponse? = null
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {
            }

            override fun onSuccess(fillResponse: FillResponse?) {
                response = fillResponse
            }

            override fun onFailure(requestId: Int, message: CharSequence?) {
            }
        }, 1)
        // Both fields are empty, so nothing can be offered directly. The request carries no client
        // state and no flags.
        service.onFillRequest(FillRequest(1, arrayListOf(contextOf(loginForm("", ""))), emptyList(), null, 0, null, null),
            CancellationSignal(), callback)
        assertNotNull(response)
        assertNotNull(response!!.authentication)
        // The form holds two hinted fields, and the response must name exactly two authentication
        // ids.
        assertEquals(2, response!!.authenticationIds.size)
    }

    @Test
    fun saveRequestStoresTheEnteredLogin() {
        save("me@example.org", "pw1")
        save("other", "pw2")
        // Both saved usernames must come back, which shows that the second save added a dataset
        // instead of replacing the first.
        val found = AutofillDatasetStore.getMatchingDatasets(app, listOf("username"), listOf("username", "password"))
        assertEquals(setOf("me@example.org", "other"), found!!.values.map { it.filledValue() }.toSet())

        // a ticked box keeps its value
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(android.widget.CheckBox(activity).apply { setAutofillHints(View.AUTOFILL_HINT_PASSWORD); isChecked = true })
        shadowOf(Looper.getMainLooper()).idle()
        var node = AssistStructure(activity, true, 0).getWindowNodeAt(0).rootViewNode
        // Follows the first child at each level down to the CheckBox. This works only because the
        // checkbox is the sole content view.
        while (node.className != android.widget.CheckBox::class.java.name) node = node.getChildAt(0)
        assertEquals(true, unnamed.AutofillNodeData(node).toggleValue)
    }

    @Test
    fun lockedAuthUnlocksWithTheMasterPasswordThenPicksALogin() {
        save("me@example.org", "pw1")
        SettingsSession.logOut()
        // Logging out after the save makes the auth screen face a locked store.
        val request = Intent(app, AuthActivity::class.java).putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, loginForm("", ""))
        val auth = Robolectric.buildActivity(AuthActivity::class.java, request).setup().get()

        val field = auth.findViewById<EditText>(R.id.editPassword)
        field.setText("wrong")
        auth.findViewById<MaterialButton>(R.id.confirm).performClick()
        // The password check completes asynchronously, so the test polls until the field shows an
        // error.
        waitFor { field.error != null }
        assertEquals(app.getString(R.string.Error_Wrong_Password), field.error)
        assertFalse(App.getInstance().isUnlocked())

        field.setText("secret")
        auth.findViewById<MaterialButton>(R.id.confirm).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so the loop keeps
        // polling until the picker is started.
        waitFor { started = shadowOf(auth).nextStartedActivity; started != null }
        assertEquals(AutoFillActivity::class.java.name, started?.component?.className)
        assertTrue(App.getInstance().isUnlocked())

        val picker = Robolectric.buildActivity(AutoFillActivity::class.java, started).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.autoFillEntryList)
        // A RecyclerView only creates view holders once it has been measured and laid out. Without
        // this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        assertNotNull(result.getParcelableExtra<FillResponse>("AUTO_FILL_FILL_RESPONSE"))

        // Hands the picker's result back to the auth activity, which has to wrap the fill response
        // and finish with RESULT_OK.
        shadowOf(auth).receiveResult(started, Activity.RESULT_OK, result)
        assertTrue(auth.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertNotNull(shadowOf(auth).resultIntent.getParcelableExtra<FillResponse>(AutofillManager.EXTRA_AUTHENTICATION_RESULT))
    }

    @Test
    fun unlockedAuthGoesStraightToThePicker() {
        // The setup has already unlocked the store, so no password prompt is expected.
        val request = Intent(app, AuthActivity::class.java).putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, loginForm("", ""))
        val auth = Robolectric.buildActivity(AuthActivity::class.java, request).setup().get()
        assertEquals(AutoFillActivity::class.java.name, shadowOf(auth).nextStartedActivity?.component?.className)
    }
}
