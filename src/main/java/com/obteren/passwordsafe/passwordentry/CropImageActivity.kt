/*
 * Lets the user crop and rotate a picture for the current password entry and stores the result in
 * that entry's image list. onCreate picks the source from the intent extras: a captured photo file
 * read through a FileProvider URI ("cap_image"), a content URI decoded on a background thread
 * ("image"), or an existing record decoded from the database ("imageID"). loadScaledBitmap
 * downsamples large pictures, capping the request with the EGL limit from getMaxTextureSize and
 * choosing a power-of-two factor with calculateSampleSize. When the done item is picked, the
 * cropped bitmap is compressed into a full JPEG and a 200-pixel thumbnail and written into the
 * record named by itemId, which is updated if found and otherwise created and added. Auto-lock is
 * cancelled on resume and scheduled on pause while the app is unlocked.
 */
package com.obteren.passwordsafe.passwordentry

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import unnamed.ActivityDismisser
import unnamed.AlarmHelper
import androidx.appcompat.app.AlertDialog
import unnamed.App
import unnamed.AppSettings
import unnamed.DatabaseHelper
import unnamed.ImageRecord
import unnamed.ResourceIds
import unnamed.SessionManager

class CropImageActivity : BaseActivity(), View.OnClickListener {

    /**
     * Record id being edited: 0 until onCreate sets it, negative for a picture not yet in the
     * entry, or the caller's "imageID"; onOptionsItemSelected looks it up to decide between
     * updating and adding.
     */
    var itemId = 0

    /**
     * Needs options filled by a bounds-only decode. Example: a 4000x3000 image with a 1750x1750
     * request gives halves of 2000 and 1500; 2000/1 > 1750 so the factor doubles to 2, then 1000
     * and 750 fit, so 2 is returned and the image decodes at 2000x1500.
     */
    fun calculateSampleSize(options: BitmapFactory.Options, requestedWidth: Int, requestedHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // When neither side exceeds the request the factor stays 1, so a small image is decoded at
        // full size.
        if (height > requestedHeight || width > requestedWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Double inSampleSize until both halved dimensions no longer exceed
            // the requested height and width.
            while (halfHeight / inSampleSize > requestedHeight || halfWidth / inSampleSize > requestedWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Returns null for a null uri or when the decode yields nothing. The stream is opened twice
     * because the first, bounds-only decode consumes it.
     */
    fun loadScaledBitmap(uri: Uri?, moreWidth: Int, moreHeight: Int): Bitmap? {
        var myWidth = moreWidth
        var myHeight = moreHeight
        if (uri == null) {
            return null
        }

        // Holds the largest pbuffer width from getMaxTextureSize and is used here as the size
        // limit.
        val height = getMaxTextureSize()

        // Limit the requested size to half of the maximum texture size.
        if (myWidth * 2 > height) {
            myWidth = height / 2 - 1
            myHeight = myWidth

        }

        var inputStream: InputStream? = null
        try {
            // A FileNotFoundException is only printed, leaving inputStream null for the decode
            // below.
            inputStream = this.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        val optionsBounds = BitmapFactory.Options()
        // Fills outWidth and outHeight without allocating pixel memory.
        optionsBounds.inJustDecodeBounds = true
        BitmapFactory.decodeStream(inputStream, null, optionsBounds)


        // Calculate inSampleSize
        val sampleSize = calculateSampleSize(optionsBounds, myWidth, myHeight)

        // Closed and reopened so the real decode starts from the first byte again.
        inputStream?.close()
        try {
            inputStream = this.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        // Decode bitmap with inSampleSize set
        val optionsFinal = BitmapFactory.Options()
        optionsFinal.inJustDecodeBounds = false
        // RGB_565 takes 2 bytes per pixel and has no alpha, half the memory of ARGB_8888;
        // dithering reduces banding from the fewer colour levels.
        optionsFinal.inPreferredConfig = Bitmap.Config.RGB_565
        optionsFinal.inDither = true
        optionsFinal.inSampleSize = sampleSize


        var bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream, null, optionsFinal)
        try {
            inputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }


        return bitmap
    }

    /**
     * @return the largest maximum pbuffer width among all available EGL configs
     */
    fun getMaxTextureSize(): Int {
        val egl = EGLContext.getEGL() as EGL10
        val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        egl.eglInitialize(display, IntArray(2))

        // Query the number of configs, then fetch all of them
        val numConfig = IntArray(1)
        egl.eglGetConfigs(display, null, 0, numConfig)
        val configs = arrayOfNulls<EGLConfig>(numConfig[0])
        egl.eglGetConfigs(display, configs, numConfig[0], numConfig)

        val size = IntArray(1)
        val count = numConfig[0]
        var maxSize = 0
        for (i in 0 until count) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, size)
            if (maxSize < size[0]) {
                maxSize = size[0]
            }
        }

        egl.eglTerminate(display)

        return maxSize
    }

    /**
     * Each click rotates the crop view by a quarter turn, negative for left and positive for
     * right; other views and null are ignored.
     */
    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.rotateLeft) {
            findViewById<CropImageView>(ResourceIds.cropImageView).rotateImage(-90)
        } else if (v != null && v.id == R.id.rotateRight) {
            findViewById<CropImageView>(ResourceIds.cropImageView).rotateImage(90)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The receiver is registered before super.onCreate runs.
        registerReceiver(logoutReceiver, logoutFilter)
        super.onCreate(savedInstanceState)

        window.setBackgroundDrawable(null)

        this.setContentView(R.layout.activity_cropimage)

        this.setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setHomeButtonEnabled(true)
        this.supportActionBar?.setTitle(this.getString(R.string.Extended_Header_Crop_Image))

        val intent = intent
        val extras = intent.extras
        val pm = App.getInstance().getCurrentEntry()

        // When extras or the current entry are missing, no branch runs, so the screen stays open
        // with an empty crop view.
        if (extras != null && pm != null) {
            if (extras.containsKey("cap_image")) {

                // New images get a negative id of -(count+1), so with 3 images this is -4. On
                // save, findById fails for it, and a record with that id is created and added.
                itemId = -(pm.images.count() + 1)

                // The captured photo is read from a fixed file name in the app's external files
                // directory and decoded on the main thread.
                val imgFile = File(AppSettings.getExternalFilesDir(this), "tisavesecpo")
                val contentUri = FileProvider.getUriForFile(this, "com.example.passwordsafe.fileprovider.huawei", imgFile)
                try {
                    findViewById<CropImageView>(ResourceIds.cropImageView).setImageBitmap(this.loadScaledBitmap(contentUri, 1750, 1750))
                } catch (e: OutOfMemoryError) {
                    Toast.makeText(this, "Out of memory", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(this, e.localizedMessage, Toast.LENGTH_LONG).show()
                }

                findViewById<CropImageView>(ResourceIds.cropImageView).scaleType = CropImageView.ScaleType.FIT_CENTER

            } else if (extras.containsKey("image")) {

                itemId = -(pm.images.count() + 1)

                val contentUri = extras.getParcelable<Uri>("image")
                try {
                    findViewById<ProgressBar>(ResourceIds.progressIndicator).visibility = View.VISIBLE
                    val dialogHelper = this
                    // Decoding runs off the UI thread, and both outcomes return through
                    // runOnUiThread because views may only be touched there.
                    val setImageThread = Thread(
                            Runnable {
                                // Calculate image dimensions and load as image to bitmap

                                val bitmap = loadScaledBitmap(contentUri, 1750, 1750)


                                // A null bitmap shows a non-cancelable dialog whose OK button
                                // finishes the activity.
                                if (bitmap == null) {
                                    runOnUiThread {
                                        val alert = AlertDialog.Builder(dialogHelper)
                                        alert.setCancelable(false)
                                        alert.setMessage(resources.getString(R.string.Error_Load_Image))
                                        alert.setPositiveButton(resources.getString(R.string.OK)) { dialog, which ->
                                            finish()
                                        }
                                        val dialog = alert.create()
                                        dialog.show()
                                    }
                                } else {
                                    runOnUiThread {
                                        findViewById<CropImageView>(ResourceIds.cropImageView).setImageBitmap(bitmap)
                                        findViewById<ProgressBar>(ResourceIds.progressIndicator).visibility = View.GONE
                                    }
                                }
                            }
                    )
                    setImageThread.start()

                } catch (e: OutOfMemoryError) {
                    Toast.makeText(this, "Out of memory", Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(ResourceIds.progressIndicator).visibility = View.GONE
                }

                findViewById<CropImageView>(ResourceIds.cropImageView).scaleType = CropImageView.ScaleType.FIT_CENTER
            } else if (extras.containsKey("imageID")) {
                // An existing picture: the caller's id is used as is, so saving updates that
                // record instead of adding one.
                itemId = extras.getInt("imageID")

                if (pm.images.findById(itemId) != null) {

                    // Read the image content from the database
                    val opt = BitmapFactory.Options()
                    opt.inPreferredConfig = Bitmap.Config.RGB_565
                    opt.inDither = true

                    var content: ByteArray? = null

                    val item = pm.images.findById(itemId)

                    if (item != null) {
                        // The stored bytes are read through the database helper; content stays
                        // null if no record is found.
                        content = item.getImage(DatabaseHelper.getInstance(baseContext), this)
                    }



                    // Only show image if content is found
                    if (content != null) {
                        try {
                            // Decoded at full size with RGB_565, without the sampling used for new
                            // pictures.
                            val bm = BitmapFactory.decodeByteArray(content, 0, content.size, opt)
                            findViewById<CropImageView>(ResourceIds.cropImageView).setImageBitmap(bm)
                        } catch (e: OutOfMemoryError) {
                            Toast.makeText(this, "Out of memory", Toast.LENGTH_LONG).show()
                        }
                        findViewById<CropImageView>(ResourceIds.cropImageView).scaleType = CropImageView.ScaleType.FIT_CENTER

                    } else {
                        // Without stored bytes there is nothing to crop, so the activity closes.
                        finish()
                    }
                } else {
                    finish()
                }
            } else {
                // An intent with none of the three known keys closes the activity.
                finish()
            }
        }

        findViewById<ImageButton>(ResourceIds.rotateLeft).setOnClickListener(this)
        findViewById<ImageButton>(ResourceIds.rotateRight).setOnClickListener(this)
    }

    /**
     * Skipping super also means the view hierarchy, including the crop view, is not written into
     * the bundle.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // Intentionally does not save any state.
    }

    override fun onPause() {
        super.onPause()
        // Scheduled only while unlocked, so leaving a locked session adds no alarm.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Any pending auto-lock is cancelled before the login check, so returning in time does not
        // lock the session.
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.options_menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_done -> {
                val pm = App.getInstance().getCurrentEntry()

                if (pm != null) {
                    // Reuses the record for itemId if the entry has it, otherwise creates one with
                    // the next negative id, e.g. -4 for an entry with 3 pictures.
                    val image =
                            if (pm.images.findById(itemId) != null) {
                                pm.images.findById(itemId)
                            } else {
                                val id = -(pm.images.count() + 1)
                                ImageRecord(id)
                            }
                    val cropped = findViewById<CropImageView>(ResourceIds.cropImageView).croppedImage

                    // Save the new image if necessary
                    var thumb: Bitmap? = null

                    // A null crop leaves the entry unchanged, though the result is still
                    // RESULT_OK.
                    if (cropped != null && image != null) {

                        val outStream_full = ByteArrayOutputStream()
                        // The full picture is stored as JPEG at quality 72.
                        cropped.compress(Bitmap.CompressFormat.JPEG, 72, outStream_full)
                        image.imageBytes = (outStream_full.toByteArray())


                        val thumb_dimension = 200
                        // extractThumbnail scales and center-crops to a 200x200 square, stored at
                        // the much lower quality 17.
                        thumb = ThumbnailUtils.extractThumbnail(cropped, thumb_dimension, thumb_dimension)

                        val outStream = ByteArrayOutputStream()
                        thumb?.compress(Bitmap.CompressFormat.JPEG, 17, outStream)
                        try {
                            outStream.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        image.thumbnailBytes = (outStream.toByteArray())
                        // A replaced image is written again when the entry is saved.
                        image.modified = true


                        // Only a record created above is added; an existing image is updated
                        // in place.
                        if (pm.images.findById(itemId) == null) {
                            // New image has been added, add it to the PasswordEntry
                            pm.images.add(image)
                        }
                    }

                    // Free old bitmap to avoid memory leak
                    findViewById<CropImageView>(ResourceIds.cropImageView).clearImage()

                    if (cropped != null && !cropped.isRecycled) {
                        cropped.recycle()
                    }
                    if (thumb != null && !thumb.isRecycled) {
                        thumb.recycle()
                    }
                }

                // Go back to previous view
                setResult(Activity.RESULT_OK, null)
                finish()

                return true
            }
            android.R.id.home -> {
                // ActivityDismisser runs before the result is set and the activity closes.
                ActivityDismisser.dismiss(this, this)
                // Cancel leaves the entry's images unchanged.
                setResult(Activity.RESULT_CANCELED, null)
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Make sure the crop view releases its image
        try {
            // Any exception while clearing is ignored, so teardown always finishes.
            findViewById<CropImageView>(ResourceIds.cropImageView).clearImage()
        } catch (e: Exception) {

        }

    }
}
