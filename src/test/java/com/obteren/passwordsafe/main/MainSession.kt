package com.obteren.passwordsafe.main

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.login.LoginActivity
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.App
import unnamed.PasswordEntry
import unnamed.PasswordEntryEditFragment
import unnamed.PremiumStatus
import unnamed.SessionManager

/**
 * Steps the main-area tests share: a first login as the login screen makes it, the main screen it
 * opens, and entries made through the FAB and the editor.
 */
object MainSession {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset() {
        App.reset()
        SessionManager.clearSession(app, false)
        PremiumStatus.setPremiumEnabled(false)
    }

    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Creates the database through the login screen and starts the main screen it opens. */
    fun login(): MainActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editPassword).setText("secret")
        login.findViewById<EditText>(R.id.editPassword2).setText("secret")
        login.findViewById<MaterialButton>(R.id.btnConfirm).performClick()
        var started: Intent? = null
        // the login may first ask for the biometric permission; the main screen comes after it
        waitFor {
            started = shadowOf(login).nextStartedActivity ?: started
            started?.component?.className == MainActivity::class.java.name
        }
        assertEquals(MainActivity::class.java.name, started?.component?.className)
        return showPasswordList(Robolectric.buildActivity(MainActivity::class.java, started).setup().get())
    }

    /** Switches the main screen to the list of entries rather than the category tiles. */
    fun showPasswordList(main: MainActivity): MainActivity {
        shadowOf(Looper.getMainLooper()).idle()
        if (dataFragment(main).getPasswordDataFragment()?.isPasswordShown() != true) {
            dataFragment(main).requireView().findViewById<Toolbar>(R.id.toolbar).menu
                .performIdentifierAction(R.id.menu_passwordlist, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return main
    }

    /** Opens an entry in the viewer, or in the editor with edit. */
    fun open(entryId: Int, edit: Boolean): PasswordEntryAddEditActivity {
        val intent = Intent(app, PasswordEntryAddEditActivity::class.java)
        intent.putExtra("entry_id", entryId)
        intent.putExtra("edit", edit)
        return Robolectric.buildActivity(PasswordEntryAddEditActivity::class.java, intent).setup().get()
    }

    fun dataFragment(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.dataFragment) as DataFragment

    fun list(main: MainActivity): RecyclerView =
        dataFragment(main).getPasswordDataFragment()!!.requireView().findViewById(R.id.list)

    fun layOut(view: android.view.View) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    /** Entry titles (or, with textView2, first fields) the password list shows, headers left out. */
    fun shownTitles(main: MainActivity, field: Int = R.id.textView1): List<String> {
        val list = list(main)
        if (list.adapter !is unnamed.PasswordAdapter) return emptyList()
        layOut(list)
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 0 }.map {
            val holder = adapter.createViewHolder(list, 0)
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, it)
            holder.itemView.findViewById<android.widget.TextView>(field).text.toString()
        }
    }

    /** Opens the editor from the FAB, as a user does, and returns it. */
    fun openNewEntryEditor(main: MainActivity): PasswordEntryAddEditActivity {
        dataFragment(main).requireView().findViewById<android.view.View>(R.id.fab).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PasswordEntryAddEditActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PasswordEntryAddEditActivity::class.java, intent).setup().get()
    }

    fun editFragment(editor: PasswordEntryAddEditActivity) =
        editor.supportFragmentManager.findFragmentById(R.id.container) as PasswordEntryEditFragment

    /** Types the title and the first field's value into the editor and taps save. */
    fun fillAndSave(editor: PasswordEntryAddEditActivity, title: String, firstValue: String?): PasswordEntry {
        val fragment = editFragment(editor)
        val root = fragment.requireView()
        root.findViewById<EditText>(R.id.editExtendedHeaderTitle).setText(title)
        if (firstValue != null) {
            val rows = root.findViewById<RecyclerView>(R.id.list)
            layOut(rows)
            rows.getChildAt(0).findViewById<EditText>(R.id.value).setText(firstValue)
        }
        root.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_done, 0)
        // after saving, the editor shows the entry's overview
        waitFor { editor.supportFragmentManager.findFragmentById(R.id.container) is unnamed.PasswordEntryFragment }
        shadowOf(Looper.getMainLooper()).idle()
        return App.getInstance().entryList!!.entries.first { it.getTitle() == title }
    }

    fun createEntry(main: MainActivity, title: String, firstValue: String? = null): PasswordEntry =
        fillAndSave(openNewEntryEditor(main), title, firstValue)
}
