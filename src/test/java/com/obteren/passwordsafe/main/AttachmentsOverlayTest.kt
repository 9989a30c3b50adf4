/*
 * Tests entry attachments and the floating overlay window. entryWithFile saves an entry with a
 * picked 2048-byte file. The picker result is handed straight to the editor fragment's
 * onActivityResult, and open() waits for a viewer to finish loading. attachmentRow and nextRequest
 * then act on the row and catch the intents it starts. Attachment tests check the shown name and
 * size, the open, share and export intents, and which files stay after an edit, reading bytes back
 * through the content resolver and the database. Overlay tests check that
 * PasswordEntryOverflowService starts only with the overlay permission, then drive its window's
 * rows, dragging and collapsing, and check the window is gone after logout and destroy.
 */
package com.obteren.passwordsafe.main

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.elements.ElementsAddEditActivity
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainSession.app
import com.obteren.passwordsafe.main.MainSession.editFragment
import com.obteren.passwordsafe.main.MainSession.fillAndSave
import com.obteren.passwordsafe.main.MainSession.login
import com.obteren.passwordsafe.main.MainSession.openNewEntryEditor
import com.obteren.passwordsafe.main.MainSession.waitFor
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import com.obteren.passwordsafe.passwordentry.PasswordEntryOverflowService
import com.obteren.passwordsafe.ui.views.OverflowWindowView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import unnamed.App
import unnamed.AppSettings
import unnamed.AttachmentStore
import unnamed.DatabaseHelper
import unnamed.PasswordEntry
import unnamed.PasswordEntryFragment
import unnamed.PremiumStatus
import unnamed.SessionManager
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachmentsOverlayTest {

    /**
     * Bytes 0 to 2047 cast to Byte wrap every 256 values; the content is only compared byte for
     * byte, and its 2048 bytes make the 2.0 KB size.
     */
    private val file = ByteArray(2048) { it.toByte() }

    @Before
    fun reset() = MainSession.reset()

    private fun open(entryId: Int, edit: Boolean = false): PasswordEntryAddEditActivity {
        // Clearing the current entry first keeps the wait below from passing on an entry loaded
        // earlier.
        App.getInstance().setCurrentEntry(null)
        val viewer = MainSession.open(entryId, edit)
        // Only a viewer is waited for; an editor is returned at once.
        if (!edit) waitFor { App.getInstance().currentEntry?.entryId == entryId && overview(viewer).view?.findViewById<View>(R.id.progressIndicator)?.visibility == View.GONE }
        return viewer
    }

    private fun overview(viewer: PasswordEntryAddEditActivity) =
        viewer.supportFragmentManager.findFragmentById(R.id.container) as PasswordEntryFragment

    /** Saves an entry with contract.pdf, picked in the editor as the document picker returns it. */
    private fun entryWithFile(): PasswordEntry {
        val editor = openNewEntryEditor(login())
        val picked = File(app.cacheDir, "contract.pdf")
        picked.writeBytes(file)
        // Delivers the file Uri the way a document picker result would arrive.
        editFragment(editor).onActivityResult(42, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        return fillAndSave(editor, "Bank", null)
    }

    /** The attachment row on the entry's data page. */
    private fun attachmentRow(viewer: PasswordEntryAddEditActivity): View {
        // Finds the child page whose view holds the attachment list.
        val rows = overview(viewer).childFragmentManager.fragments.first { it.view?.findViewById<LinearLayout>(R.id.attachmentList) != null }
            .requireView().findViewById<LinearLayout>(R.id.attachmentList)
        waitFor { rows.childCount == 1 }
        return rows.getChildAt(0)
    }

    /**
     * Clicks the item at this position in the latest dialog's list.
     */
    private fun choose(item: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())

    private fun nextRequest(viewer: Activity, action: String): ShadowActivity.IntentForResult {
        var request: ShadowActivity.IntentForResult? = null
        // peek leaves the request in the queue, so polling can wait for one with the wanted
        // action; the request is then taken from the queue on return.
        waitFor { request = shadowOf(viewer).peekNextStartedActivityForResult(); request?.intent?.action == action }
        return shadowOf(viewer).nextStartedActivityForResult
    }

    @Test
    fun aFilePickedInTheEditorIsStoredAndShownWithItsNameAndSize() {
        val row = attachmentRow(open(entryWithFile().entryId))
        assertEquals("contract.pdf", row.findViewById<TextView>(R.id.attachmentFileName).text.toString())
        // 2048 bytes / 1024 = 2.0, shown as "2.0 KB".
        assertEquals("2.0 KB", row.findViewById<TextView>(R.id.attachmentSize).text.toString())
    }

    @Test
    fun anAttachmentOpensInAViewerSharesAndExportsToADocument() {
        val entry = entryWithFile()
        val mime = entry.attachments.items.single().mime
        val viewer = open(entry.entryId)
        val row = attachmentRow(viewer)

        // Open: a viewer gets the written file's content Uri together with its MIME type
        row.findViewById<View>(R.id.openAttachment).performClick()
        val view = nextRequest(viewer, Intent.ACTION_VIEW).intent
        // The viewer gets a content Uri from the app's file provider, and reading it returns the
        // picked bytes.
        assertEquals("com.example.passwordsafe.fileprovider.huawei", view.data!!.authority)
        assertEquals(mime, view.type)
        assertArrayEquals(file, app.contentResolver.openInputStream(view.data!!)!!.readBytes())

        // Share: the second choice hands the file to a chooser as a content Uri
        row.findViewById<View>(R.id.shareAttachment).performClick()
        // In the dialog that shares an attachment, choice 1 shares.
        choose(1)
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its EXTRA_STREAM Uri
        // yields the file.
        val send = nextRequest(viewer, Intent.ACTION_CHOOSER).intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertArrayEquals(file, app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes())

        // Export: the first choice asks for a document, and the file is written into it (the
        // temporary files go afterwards)
        row.findViewById<View>(R.id.shareAttachment).performClick()
        // In the same dialog, choice 0 exports.
        choose(0)
        val request = nextRequest(viewer, Intent.ACTION_CREATE_DOCUMENT)
        val document = Uri.parse("content://documents/contract.pdf")
        val target = ByteArrayOutputStream()
        // Writes to the document Uri land in target, so the exported bytes can be read back.
        shadowOf(app.contentResolver).registerOutputStream(document, target)
        // Returns the created document as the system's picker would.
        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        // Writing happens off the call, so the test waits until all 2048 bytes are in.
        waitFor { target.size() == file.size }
        assertArrayEquals(file, target.toByteArray())
    }

    @Test
    fun anAttachmentRemovedInTheEditorIsGoneAfterSave() {
        val entry = entryWithFile()
        val editor = open(entry.entryId, edit = true)
        val root = editFragment(editor).requireView()
        // two new files, then the stored one and one of the new ones removed
        for (name in listOf("a.txt", "b.txt")) {
            val picked = File(app.cacheDir, name).apply { writeText(name) }
            editFragment(editor).onActivityResult(42, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        val list = root.findViewById<LinearLayout>(R.id.attachmentList)
        // single() requires exactly one row per name; the stored contract.pdf and the new a.txt
        // are removed.
        for (name in listOf("contract.pdf", "a.txt")) {
            (0 until list.childCount).map { list.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.attachmentFileName).text.toString() == name }
                .findViewById<View>(R.id.removeAttachment).performClick()
        }
        // Saving swaps the editor back to the overview fragment, which marks the save as done.
        root.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_done, 0)
        waitFor { editor.supportFragmentManager.findFragmentById(R.id.container) is PasswordEntryFragment }

        // Reloaded from the database, so only b.txt must remain stored.
        val stored = AttachmentStore()
        stored.loadFromDatabase(entry.entryId, app, DatabaseHelper.getInstance(app))
        assertEquals(listOf("b.txt"), stored.items.map { it.filename })
    }

    @Test
    fun theOverlayWindowStartsOnlyWithThePermission() {
        val main = login()
        val entry = fillAndSave(openNewEntryEditor(main), "Mail", "alice")
        val viewer = open(entry.entryId)
        val button = overview(viewer).requireView().findViewById<View>(R.id.overflowWindow)

        // Without overlay permission the click starts no service.
        ShadowSettings.setCanDrawOverlays(false)
        button.performClick()
        assertNull(shadowOf(viewer).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        button.performClick()
        val started = shadowOf(viewer).nextStartedService
        assertEquals(PasswordEntryOverflowService::class.java.name, started.component?.className)
        // The service is told which entry to show through the "entry_id" extra.
        assertEquals(entry.entryId, started.getIntExtra("entry_id", -1))
    }

    @Test
    fun theOverlayWindowCopiesOpensShowsDragsCollapsesAndStopsAtLogout() {
        val main = login()
        // the website field is listed in the floating window, set in the element editor
        PremiumStatus.setPremiumEnabled(true)
        val website = App.getInstance().catalog!!.findByName(app.getString(R.string.PasswordEntry_Website_DB))!!.id
        val element = Robolectric.buildActivity(ElementsAddEditActivity::class.java, Intent(app, ElementsAddEditActivity::class.java)
            .putExtra("edit", true).putExtra("element_id", website)).setup().get()
        element.findViewById<View>(R.id.listInFloatingWindowCell).performClick()
        shadowOf(element).clickMenuItem(R.id.menu_done)

        val editor = openNewEntryEditor(main)
        val fields = editFragment(editor).requireView().findViewById<RecyclerView>(R.id.list)
        // Lays the list out so its rows exist; rows 1 and 2 then get the password and website
        // values.
        MainSession.layOut(fields)
        fields.getChildAt(1).findViewById<EditText>(R.id.value).setText("s3cret")
        fields.getChildAt(2).findViewById<EditText>(R.id.value).setText("mail.example.com")
        val entry = fillAndSave(editor, "Mail", "alice")
        val viewer = open(entry.entryId)
        ShadowSettings.setCanDrawOverlays(true)
        overview(viewer).requireView().findViewById<View>(R.id.overflowWindow).performClick()
        // Built from the started intent and run with startId 1, as a system start would.
        val service = Robolectric.buildService(PasswordEntryOverflowService::class.java, shadowOf(viewer).nextStartedService).create().startCommand(0, 1)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
        val window = windows.views.filterIsInstance<OverflowWindowView>().single()
        val rows = window.findViewById<LinearLayout>(R.id.llOverflowContent)
        // Three rows are expected: user name, password and website, in the order the checks below
        // use.
        waitFor { rows.childCount == 3 }
        assertEquals("Mail", window.findViewById<TextView>(R.id.tvTitle).text.toString())

        // copy the user name
        rows.getChildAt(0).findViewById<View>(R.id.btnCopyTemplate).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("alice", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // show, then hide the password
        val password = rows.getChildAt(1).findViewById<TextView>(R.id.tvTemplateText)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        rows.getChildAt(1).findViewById<View>(R.id.btnShowPasswordTemplate).performClick()
        // Shown means plain text with no transformation method; a second tap hides it again.
        assertEquals("s3cret" to null, password.text.toString() to password.transformationMethod)
        rows.getChildAt(1).findViewById<View>(R.id.btnShowPasswordTemplate).performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        // open the website
        rows.getChildAt(2).findViewById<View>(R.id.btnOpenTemplate).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("mail.example.com", opened.data!!.host)

        // drag the title: the window moves and keeps its place; a second tap at once collapses it
        val title = window.findViewById<View>(R.id.tvTitle)
        val params = window.layoutParams as WindowManager.LayoutParams
        val x = params.x
        val y = params.y
        // Down at (100, 100) and a move to (140, 160) shift the window by +40, +60. The new
        // position is both applied to its layout params and saved as the overlay X and Y.
        val now = SystemClock.uptimeMillis()
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 140f, 160f, 0))
        assertEquals(x + 40 to y + 60, (window.layoutParams as WindowManager.LayoutParams).let { it.x to it.y })
        assertEquals(x + 40 to y + 60, AppSettings.getOverlayX(app) to AppSettings.getOverlayY(app))
        // A second down with the same timestamp counts as an immediate second tap and collapses
        // the content.
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 140f, 160f, 0))
        assertEquals(View.GONE, window.findViewById<View>(R.id.svOverflowContent).visibility)

        // a second start replaces the window
        service.startCommand(0, 2)
        assertEquals(1, windows.views.filterIsInstance<OverflowWindowView>().size)

        // logout stops the service, and its window goes
        SessionManager.logout(viewer)
        assertEquals(PasswordEntryOverflowService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(windows.views.none { it is OverflowWindowView })
    }
}
