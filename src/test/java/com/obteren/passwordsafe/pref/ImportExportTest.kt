/*
 * Drives the import and export settings screens under Robolectric, each test starting from a new
 * database unlocked with one fixed password. A test clicks preferences by key and answers the
 * document picker that the click started with a content URI registered on the shadow content
 * resolver. It then presses dialog buttons and waits on the progress dialog for the final message.
 * Exports go into in-memory streams kept per file and are copied to disk, so a later import can
 * read the same bytes back. The helpers must run in order: click starts the picker, answer
 * delivers its result, press confirms each dialog, and finished reads the outcome.
 */
package com.obteren.passwordsafe.pref

import com.obteren.passwordsafe.main.MainActivity
import com.obteren.passwordsafe.main.MainSession
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.robolectric.RuntimeEnvironment
import com.google.android.material.button.MaterialButton
import com.obteren.passwordsafe.huawei.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.App
import unnamed.ExportImportPreferences
import unnamed.PremiumStatus
import unnamed.AppSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built again before every test by logIn, so no test sees the screen state of another.
     */
    private lateinit var activity: ImportExportActivity

    @Before
    fun logIn() {
        // Every test starts without premium; tests that need it switch it on themselves.
        PremiumStatus.setPremiumEnabled(false)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SettingsSession.logOut()
        // Deleting the database file after the logout makes logIn take its create path, so each
        // test starts with an empty safe and not with the entries of earlier tests.
        File(AppSettings.getDatabaseFile(app)).delete()
        SettingsSession.logIn(app, "secret")
        // setup() runs the activity through create, start and resume, so the preference fragment
        // exists before the first shown() call.
        activity = Robolectric.buildActivity(ImportExportActivity::class.java).setup().get()
    }

    private fun waitFor(done: () -> Boolean) = MainSession.waitFor(done)

    /**
     * Idles the main looper and flushes pending fragment transactions so that a fragment swapped
     * in by the last click is the one found in R.id.settings; the cast fails the test if the
     * container holds anything else.
     */
    private fun shown(): PreferenceFragmentCompat {
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.executePendingTransactions()
        return activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    /**
     * The !! makes a key missing from the shown screen fail at once with a NullPointerException
     * instead of doing nothing.
     */
    private fun click(key: String) = shown().findPreference<Preference>(key)!!.performClick()

    /**
     * Maps each export target file to the stream its document writes into; answer fills it for
     * create-document requests and exported reads it.
     */
    private val written = HashMap<File, java.io.ByteArrayOutputStream>()

    /** Answers the picker the last click started with a document backed by the file. */
    private fun answer(expectedRequest: Int, file: File) {
        // Only the dialogs of this step count from here on.
        ShadowDialog.reset()
        // nextStartedActivityForResult takes the oldest pending request, so answer must be called
        // once per picker launch and in launch order.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(expectedRequest, request.requestCode)
        val document = Uri.parse("content://documents/" + file.name)
        // Create-document requests are exports and get a fresh writable stream; any other action
        // is handled as an import, and the file is opened here, so its content must be written
        // before answer is called.
        if (request.intent.action == Intent.ACTION_CREATE_DOCUMENT) {
            val output = java.io.ByteArrayOutputStream()
            written[file] = output
            shadowOf(app.contentResolver).registerOutputStream(document, output)
        } else {
            shadowOf(app.contentResolver).registerInputStream(document, file.inputStream())
        }
        // Delivering RESULT_OK with the URI as data hands the document to the screen, which then
        // shows its dialogs or starts the work.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
    }

    /** Waits for the export into the document and copies what was written into the file. */
    private fun exported(file: File): String {
        val message = finished()
        // The copy waits until at least one byte has arrived, so an export that writes nothing
        // never satisfies this wait.
        waitFor { written[file]!!.size() > 0 }
        // Putting the bytes in the real file lets assertions read them as text and lets a later
        // answer import them again.
        file.writeBytes(written[file]!!.toByteArray())
        return message
    }

    /**
     * Idles before the click so the dialog posted by the previous step is the latest one, and
     * after it so the button handler and any dialog it opens have run; button is a
     * DialogInterface.BUTTON_* constant.
     */
    private fun press(button: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until the progress dialog of an import or export is gone; returns its last message. */
    private fun finished(): String {
        // The first wait finds the newest ProgressDialog shown since ShadowDialog.reset in answer;
        // the second keeps reading its message until it is dismissed, so the returned text is the
        // last one set, or empty if none was.
        var progress: ProgressDialog? = null
        waitFor { progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().lastOrNull(); progress != null }
        var message = ""
        waitFor { message = shadowOf(progress!!).message?.toString() ?: ""; !progress!!.isShowing }
        return message
    }

    /**
     * Sorted so assertions do not depend on list order; duplicates stay, which the encrypted round
     * trip counts on.
     */
    private fun entryTitles(): List<String> = App.getInstance().getEntryList()!!.entries.map { it.getTitle() }.sorted()

    /**
     * With catalog elements A and B the header is "Title;Categories;A;B", so each row has to
     * supply two fields first and then one per element.
     */
    private fun columns(): String {
        val names = App.getInstance().getCatalog()!!.elements.map { it.name }
        return "Title;Categories;" + names.joinToString(";")
    }

    /**
     * Always overwrites the same cache file in.csv, header first, then one row per line.
     */
    private fun csv(vararg rows: String) = File(app.cacheDir, "in.csv").apply { writeText((listOf(columns()) + rows).joinToString("\n")) }

    /**
     * Opens the CSV screen, starts the import picker (request code 8), answers it and confirms the
     * first dialog; on the second dialog positive removes existing entries first and negative
     * keeps them, as the tests' entry counts show.
     */
    private fun importCsv(file: File, deleteFirst: Boolean): String {
        click("importExportCSV")
        click("importCSVV19")
        answer(8, file)
        press(DialogInterface.BUTTON_POSITIVE)
        press(if (deleteFirst) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
        return finished()
    }

    @Test
    fun hubOffersXlsAndPdfToPremiumOnly() {
        // Without premium the XLS key opens the generic ImportExportPreferencesFragment; after
        // premium is switched on the same key opens ExportImportPreferences.
        click("importExportXLS")
        assertTrue(shown() is unnamed.ImportExportPreferencesFragment)
        PremiumStatus.setPremiumEnabled(true)
        click("importExportXLS")
        assertTrue(shown() is ExportImportPreferences)
        activity.onBackPressed()
        click("exportPDF")
        assertTrue(shown() is unnamed.PdfExportFragment)
    }

    @Test
    fun csvImportAddsEntriesAndExportImportsBackTheSame() {
        // The main screen is opened before the import so the test can check it picks up entries
        // added elsewhere.
        val main = MainSession.showPasswordList(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The categories field is comma-separated, so Mail goes into Private and Work, and Work is
        // created as a new category; empty trailing fields are allowed.
        assertEquals(app.getString(R.string.Import_Success),
            importCsv(csv("Mail;Private,Work;me@example.org;pw1;;", "Bank;Private;acc;pw2;;note"), false))
        assertEquals(listOf("Bank", "Mail"), entryTitles())
        // the open main screen lists them
        waitFor { MainSession.shownTitles(main) == listOf("Bank", "Mail") }
        assertEquals(listOf("Bank", "Mail"), MainSession.shownTitles(main))
        assertTrue(App.getInstance().getCategoryList()!!.findByName("Work") != null)

        shadowOf(Looper.getMainLooper()).idle()
        // Back to the hub first, since the CSV keys are only found on its CSV screen.
        activity.onBackPressed()
        click("importExportCSV")
        click("exportCSVFileV19")
        val exported = File(app.cacheDir, "out.csv")
        // Request code 10 is the one the CSV export picker uses.
        answer(10, exported)
        assertEquals(app.getString(R.string.Export_Success), exported(exported))
        assertTrue(exported.readText().contains("me@example.org"))

        activity.onBackPressed()
        // Re-importing with deleteFirst set still yields two titles and not four, so the old
        // entries were removed before the file was read.
        assertEquals(app.getString(R.string.Import_Success), importCsv(exported, true))
        assertEquals(listOf("Bank", "Mail"), entryTitles())
    }

    @Test
    fun malformedCsvIsReportedAndChangesNothing() {
        // Seeds one entry so the test can see that a failed import leaves it in place.
        importCsv(csv("Mail;Private;me;pw;;"), false)
        activity.onBackPressed()
        val broken = File(app.cacheDir, "broken.csv").apply { writeText("garbage") }
        // The file has no header and one bare word; even with deletion chosen, the error message
        // (which may carry detail after its prefix) comes back and the seeded entry remains.
        val message = importCsv(broken, true)
        assertTrue(message.startsWith(app.getString(R.string.Import_Error)))
        assertEquals(listOf("Mail"), entryTitles())
    }

    @Test
    fun encryptedCsvNeedsTheRightPassword() {
        PremiumStatus.setPremiumEnabled(true)
        importCsv(csv("Mail;Private;me;pw;;"), false)
        activity.onBackPressed()
        click("importExportCSV")
        // Setting isChecked on the switch stores the value without a click, so the export below
        // reads encryption as on.
        shown().findPreference<androidx.preference.SwitchPreferenceCompat>("csvencrypt")!!.isChecked = true
        click("exportCSVFileV19")
        val exported = File(app.cacheDir, "enc.csv")
        answer(10, exported)
        // After the export picker is answered, a password dialog appears whose field must hide its
        // input.
        assertTrue(findEdit(ShadowDialog.getLatestDialog() as AlertDialog).transformationMethod is PasswordTransformationMethod)
        findEdit(ShadowDialog.getLatestDialog() as AlertDialog).setText("filepw")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.Export_Success), exported(exported))
        // The encrypted output must not hold the entry title in plain text.
        assertTrue(!exported.readText().contains("Mail"))

        // The import runs from the same CSV screen: picker, confirmation, password dialog, then
        // negative to keep the existing entry, which leaves Mail twice.
        click("importCSVV19")
        answer(8, exported)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(findEdit(ShadowDialog.getLatestDialog() as AlertDialog).transformationMethod is PasswordTransformationMethod)
        findEdit(ShadowDialog.getLatestDialog() as AlertDialog).setText("filepw")
        press(DialogInterface.BUTTON_POSITIVE)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.Import_Success), finished())
        assertEquals(listOf("Mail", "Mail"), entryTitles())
    }

    /**
     * Walks the dialog's view tree depth first from the decor view and returns the first EditText
     * in tree order; first() throws if the dialog has none.
     */
    private fun findEdit(dialog: AlertDialog): EditText {
        val root = dialog.window!!.decorView
        val found = ArrayList<EditText>()
        fun walk(v: android.view.View) {
            if (v is EditText) found.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found.first()
    }

    @Test
    fun xlsExportImportsBackAndXlsxIsRefused() {
        PremiumStatus.setPremiumEnabled(true)
        importCsv(csv("Mail;Private;me;pw;;"), false)
        activity.onBackPressed()
        click("importExportXLS")
        click("exportXLSFileV19")
        val exported = File(app.cacheDir, "out.xls")
        // Request code 24 is the XLS export picker and 22 the XLS import picker.
        answer(24, exported)
        assertEquals(app.getString(R.string.Export_Success), exported(exported))

        click("importXLSV19")
        answer(22, exported)
        press(DialogInterface.BUTTON_POSITIVE)
        // Positive on the second dialog removes existing entries first, so the reimport leaves a
        // single Mail.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.Import_Success), finished())
        assertEquals(listOf("Mail"), entryTitles())

        // A file of four leading bytes followed by 600 zero bytes; the import has to answer with
        // the xlsx-specific error and not with success.
        val xlsx = File(app.cacheDir, "new.xlsx").apply { writeBytes(byteArrayOf(0x50, 0x4B, 0x03, 0x04) + ByteArray(600)) }
        click("importXLSV19")
        answer(22, xlsx)
        press(DialogInterface.BUTTON_POSITIVE)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.Import_Error_Xlsx), finished())
    }

    @Test
    fun pdfExportWritesADocument() {
        PremiumStatus.setPremiumEnabled(true)
        importCsv(csv("Mail;Private;me;pw;;"), false)
        activity.onBackPressed()
        click("exportPDF")
        click("exportPDFFile")
        val exported = File(app.cacheDir, "out.pdf")
        answer(25, exported)
        assertEquals(app.getString(R.string.Export_Success), exported(exported))
        // ISO_8859_1 maps each byte to one character, so binary PDF content can be searched as
        // text; "(Mail) Tj" is the PDF text operator drawing the entry title.
        assertTrue(exported.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        assertTrue(exported.readText(Charsets.ISO_8859_1).contains("(Mail) Tj"))
    }
}
