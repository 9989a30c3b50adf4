/*
 * Tests an entry's images from start to end: picking a picture, cropping it, storing it with a
 * thumbnail, showing it in the viewer and full screen, cropping it again, and exporting or sharing
 * it. pickAndCrop does the first half for each test: it answers the editor's pick request with a
 * PNG file, drives the crop activity, and then reports the crop back to the editor, after which
 * the image is in App.getInstance().currentEntry. The tests then save with fillAndSave.
 * Robolectric records started activities instead of launching them, so each next screen is built
 * from the intent the previous one started.
 */
package com.obteren.passwordsafe.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.android.flexbox.FlexboxLayout
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.MainSession.editFragment
import com.obteren.passwordsafe.main.MainSession.fillAndSave
import com.obteren.passwordsafe.main.MainSession.login
import com.obteren.passwordsafe.main.MainSession.openNewEntryEditor
import com.obteren.passwordsafe.main.MainSession.waitFor
import com.obteren.passwordsafe.passwordentry.CropImageActivity
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import com.obteren.passwordsafe.passwordentry.PasswordEntryViewImageActivity
import com.obteren.passwordsafe.ui.views.ImageElementViewView
import com.theartofdev.edmodo.cropper.CropImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import unnamed.App
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImagesTest {

    /**
     * Each test starts from MainSession.reset, since image state is read and changed through
     * App.getInstance().
     */
    @Before
    fun reset() = MainSession.reset()

    /** Feeds a picked picture to the editor and crops it; returns the crop screen after save. */
    private fun pickAndCrop(editor: PasswordEntryAddEditActivity): CropImageActivity {
        // The add button only starts a content pick; Robolectric records that intent, which the
        // next line consumes and checks.
        editFragment(editor).requireView().findViewById<View>(R.id.btnAddImage).performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(editor).nextStartedActivity.action)
        // Writes a 400 by 300 PNG into the cache directory; its size sets the dimensions checked
        // after rotating and cropping.
        val file = File(MainSession.app.cacheDir, "photo.png")
        val picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.BLUE)
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The pick result is sent straight to the editor fragment with request code 41 and the
        // file Uri, and the editor answers by starting the crop screen with that Uri in its
        // "image" extra.
        editFragment(editor).onActivityResult(41, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val start = shadowOf(editor).nextStartedActivity
        assertEquals(CropImageActivity::class.java.name, start.component?.className)
        assertEquals(Uri.fromFile(file), start.getParcelableExtra<Uri>("image"))

        // The crop screen is built from the exact intent the editor started, so it receives the
        // same extras.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, start).setup().get()
        // The decode thread asks EGL for the texture limit, and this JVM has no EGL natives, so
        // the crop view gets the decoded picture here, as the thread hands it over on a device.
        crop.findViewById<CropImageView>(R.id.cropImageView).setImageBitmap(BitmapFactory.decodeFile(file.path))
        // Turns the 400 by 300 picture into 300 by 400 before it is saved.
        crop.findViewById<View>(R.id.rotateRight).performClick()
        // Saving through the done item must leave RESULT_OK. The editor is then sent request code
        // 43 with no data Intent, and the tests afterwards find the cropped image in the current
        // entry.
        crop.onOptionsItemSelected(RoboMenuItem(R.id.menu_done))
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        editFragment(editor).onActivityResult(43, Activity.RESULT_OK, null)
        return crop
    }

    @Test
    fun aPickedImageIsCroppedStoredWithAThumbnailAndOpensFullScreen() {
        val main = login()
        val editor = openNewEntryEditor(main)
        pickAndCrop(editor)

        // single() also fails if the crop added more than one image.
        val image = App.getInstance().currentEntry!!.images.items.single()
        // rotated to 300x400, the middle 80% is kept, stored as JPEG
        val full = BitmapFactory.decodeByteArray(image.imageBytes, 0, image.imageBytes!!.size)
        // Checks the second stored byte against the JPEG marker, because decoding alone would also
        // accept the picture if it were still kept as the picked PNG.
        assertEquals(0xD8.toByte(), image.imageBytes!![1])
        // Worked numbers: 300 × 0.8 = 240 and 400 × 0.8 = 320.
        assertEquals(240 to 320, full.width to full.height)
        val thumb = BitmapFactory.decodeByteArray(image.thumbnailBytes, 0, image.thumbnailBytes!!.size)
        // The thumbnail is 200 by 200 even though the full image is not square.
        assertEquals(200 to 200, thumb.width to thumb.height)

        val entry = fillAndSave(editor, "Passport", null)
        // Clearing the current entry makes the viewer start without it in memory, working only
        // from the entry_id extra.
        App.getInstance().setCurrentEntry(null)
        val intent = Intent(MainSession.app, PasswordEntryAddEditActivity::class.java)
        intent.putExtra("entry_id", entry.entryId)
        intent.putExtra("edit", false)
        val viewer = Robolectric.buildActivity(PasswordEntryAddEditActivity::class.java, intent).setup().get()
        var thumbs: FlexboxLayout? = null
        // The lookup sits inside the poll because the image strip may not exist until the viewer
        // has loaded the entry; the wait ends once it holds at least one thumbnail.
        waitFor {
            thumbs = viewer.window.decorView.findViewById(R.id.viewImages)
            (thumbs?.childCount ?: 0) > 0
        }
        val shown = thumbs!!.getChildAt(0) as ImageElementViewView
        // A drawable being set shows that the thumbnail bytes were decoded into the view.
        assertNotNull((shown.findViewById<ImageView>(R.id.imageView).drawable))

        // Tapping the thumbnail starts the full-screen activity with the image's id; the -1
        // default makes a missing extra fail the comparison.
        shown.findViewById<View>(R.id.imageView).performClick()
        val full2 = shadowOf(viewer).nextStartedActivity
        assertEquals(PasswordEntryViewImageActivity::class.java.name, full2.component?.className)
        val stored = App.getInstance().currentEntry!!.images.items.single()
        assertEquals(stored.id, full2.getIntExtra("imageID", -1))
        val fullScreen = Robolectric.buildActivity(PasswordEntryViewImageActivity::class.java, full2).setup().get()
        // Stops on either outcome, loading finished or the activity finishing, and the next two
        // checks tell which of them happened.
        waitFor { fullScreen.findViewById<View>(R.id.loadingIndicator).visibility == View.GONE || fullScreen.isFinishing }
        assertEquals(false, fullScreen.isFinishing)
        assertEquals(View.GONE, fullScreen.findViewById<View>(R.id.loadingIndicator).visibility)
    }

    @Test
    fun theEditorsEditActionCropsTheStoredImageAgainAndReplacesIt() {
        val main = login()
        // This editor only creates the entry with its image; the edit itself happens in a second
        // editor opened below.
        val created = MainSession.openNewEntryEditor(main)
        pickAndCrop(created)
        val entry = fillAndSave(created, "Passport", null)
        // Kept so the end of the test can show that the edit replaced this image instead of adding
        // another.
        val id = entry.images.items.single().id

        App.getInstance().setCurrentEntry(null)
        val intent = Intent(MainSession.app, PasswordEntryAddEditActivity::class.java)
        intent.putExtra("entry_id", entry.entryId)
        intent.putExtra("edit", true)
        // Opened with edit set to true, so the stored image appears in the edit strip with its
        // edit button.
        val editor = Robolectric.buildActivity(PasswordEntryAddEditActivity::class.java, intent).setup().get()
        val images = editFragment(editor).requireView().findViewById<FlexboxLayout>(R.id.editImages)
        images.getChildAt(0).findViewById<View>(R.id.btnEditImage).performClick()
        val start = shadowOf(editor).nextStartedActivity
        assertEquals(CropImageActivity::class.java.name, start.component?.className)
        // This time the crop screen is started with the stored image's id, not with a picked file
        // Uri.
        assertEquals(id, start.getIntExtra("imageID", -1))

        val crop = Robolectric.buildActivity(CropImageActivity::class.java, start).setup().get()
        crop.findViewById<View>(R.id.rotateLeft).performClick()
        crop.onOptionsItemSelected(RoboMenuItem(R.id.menu_done))
        // Sends the same request code as after the first crop. The toolbar's done item then saves,
        // and the wait ends once the container has switched to the read-only
        // PasswordEntryFragment.
        editFragment(editor).onActivityResult(43, Activity.RESULT_OK, null)
        editFragment(editor).requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
            .performIdentifierAction(R.id.menu_done, 0)
        waitFor { editor.supportFragmentManager.findFragmentById(R.id.container) is unnamed.PasswordEntryFragment }

        // the stored 240x320 image, turned to 320x240 and cropped to its middle, is the one image
        val stored = unnamed.ImageStore()
        // A new ImageStore is filled from the database, so the check sees what was saved, not the
        // editor's copy in memory.
        stored.loadFromDatabase(entry.entryId, MainSession.app, unnamed.DatabaseHelper.getInstance(MainSession.app))
        val image = stored.items.single()
        assertEquals(id, image.id)
        val bytes = image.getImage(unnamed.DatabaseHelper.getInstance(MainSession.app), MainSession.app)!!
        val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Worked numbers: rotating 240 by 320 to the left gives 320 by 240, and 80% of that is 256
        // by 192.
        assertEquals(256 to 192, full.width to full.height)
    }

    @Test
    fun theFullScreenImageExportsToAChosenDocumentAndShares() {
        val editor = openNewEntryEditor(login())
        pickAndCrop(editor)
        val image = fillAndSave(editor, "Passport", null).images.items.single()
        // The stored bytes are read back first; both the exported document and the shared file
        // must match them byte for byte.
        val stored = image.getImage(unnamed.DatabaseHelper.getInstance(MainSession.app), MainSession.app)!!
        val intent = Intent(MainSession.app, PasswordEntryViewImageActivity::class.java).putExtra("imageID", image.id)
        // The full-screen viewer is opened directly with the image id, skipping the entry screen.
        val viewer = Robolectric.buildActivity(PasswordEntryViewImageActivity::class.java, intent).setup().get()

        // Export: the share menu's first choice asks for a document and writes the image into it
        shadowOf(viewer).clickMenuItem(R.id.menu_share)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The export asks the system for a new document, and Robolectric only records that
        // request.
        val request = shadowOf(viewer).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val document = Uri.parse("content://documents/passport.jpg")
        val target = ByteArrayOutputStream()
        // Robolectric's content resolver routes writes to this Uri into the in-memory stream, so
        // the written bytes can be compared.
        shadowOf(MainSession.app.contentResolver).registerOutputStream(document, target)
        // Answering the recorded request with the document Uri is what starts the write.
        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        // Polls until the stream holds as many bytes as the stored image, since the write
        // completes after receiveResult returns.
        waitFor { target.size() == stored.size }
        assertArrayEquals(stored, target.toByteArray())

        // Share: the second choice hands the image to a chooser as a content Uri of the FileProvider
        shadowOf(viewer).clickMenuItem(R.id.menu_share)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        var chooser: ShadowActivity.IntentForResult? = null
        // peek leaves the request queued, so polling it again and again loses nothing; the wait
        // ends when the chooser appears.
        waitFor { chooser = shadowOf(viewer).peekNextStartedActivityForResult(); chooser?.intent?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser!!.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared Uri must belong to the app's file provider authority.
        assertEquals("com.example.passwordsafe.fileprovider.huawei", uri.authority)
        // Reading through the content resolver shows the provider serves exactly the stored bytes.
        assertArrayEquals(stored, MainSession.app.contentResolver.openInputStream(uri)!!.readBytes())

        // an image that is no longer stored: the export says it failed
        val gone = Robolectric.buildActivity(PasswordEntryViewImageActivity::class.java, Intent(intent).putExtra("imageID", image.id + 100)).setup().get()
        // With the id moved by 100 there is no image to export, so the same menu path must end in
        // the error message.
        shadowOf(gone).clickMenuItem(R.id.menu_share)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        shadowOf(gone).receiveResult(shadowOf(gone).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document))
        // The progress dialog is captured before the wait, so the message check reads the same
        // dialog after it closes.
        val progress = org.robolectric.shadows.ShadowProgressDialog.getLatestDialog()
        waitFor { !progress.isShowing }
        assertEquals(MainSession.app.getString(R.string.Export_Error), shadowOf(progress as android.app.ProgressDialog).message.toString())
    }
}
