package com.obteren.passwordsafe.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainSession.editFragment
import com.obteren.passwordsafe.main.MainSession.fillAndSave
import com.obteren.passwordsafe.main.MainSession.login
import com.obteren.passwordsafe.main.MainSession.openNewEntryEditor
import com.obteren.passwordsafe.main.MainSession.waitFor
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import com.obteren.passwordsafe.passwordentry.PasswordEntryOverflowService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import unnamed.App
import unnamed.PasswordEntryFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachmentsOverlayTest {

    @Before
    fun reset() = MainSession.reset()

    private fun open(entryId: Int): Pair<PasswordEntryAddEditActivity, PasswordEntryFragment> {
        val intent = Intent(MainSession.app, PasswordEntryAddEditActivity::class.java)
        intent.putExtra("entry_id", entryId)
        intent.putExtra("edit", false)
        val viewer = Robolectric.buildActivity(PasswordEntryAddEditActivity::class.java, intent).setup().get()
        val overview = viewer.supportFragmentManager.findFragmentById(R.id.container) as PasswordEntryFragment
        waitFor { App.getInstance().currentEntry?.entryId == entryId && overview.view?.findViewById<View>(R.id.progressIndicator)?.visibility == View.GONE }
        return viewer to overview
    }

    @Test
    fun aFilePickedInTheEditorIsStoredAndShownOnTheEntry() {
        val main = login()
        val editor = openNewEntryEditor(main)
        val file = File(MainSession.app.cacheDir, "contract.pdf")
        file.writeBytes(ByteArray(2048) { it.toByte() })
        // the document picker returns the chosen file
        editFragment(editor).onActivityResult(42, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val entry = fillAndSave(editor, "Bank", null)

        App.getInstance().setCurrentEntry(null)
        val (_, overview) = open(entry.entryId)
        val rows = overview.childFragmentManager.fragments.first { it.view?.findViewById<LinearLayout>(R.id.attachmentList) != null }
            .requireView().findViewById<LinearLayout>(R.id.attachmentList)
        waitFor { rows.childCount == 1 }
        assertEquals("contract.pdf", rows.getChildAt(0).findViewById<TextView>(R.id.attachmentFileName).text.toString())
    }

    @Test
    fun theOverlayWindowStartsOnlyWithThePermission() {
        val main = login()
        val entry = fillAndSave(openNewEntryEditor(main), "Mail", "alice")
        val (viewer, overview) = open(entry.entryId)
        val button = overview.requireView().findViewById<View>(R.id.overflowWindow)

        ShadowSettings.setCanDrawOverlays(false)
        button.performClick()
        assertNull(shadowOf(viewer).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        button.performClick()
        val started = shadowOf(viewer).nextStartedService
        assertEquals(PasswordEntryOverflowService::class.java.name, started.component?.className)
        assertEquals(entry.entryId, started.getIntExtra("entry_id", -1))
    }
}
