/*
 * Shows one stored image in a zoomable view and lets the user either save it to a document they
 * pick or share it with another app. onCreate reads the "imageID" extra and calls loadImage, which
 * fetches the bytes on an IO thread through _loadImage and decodes them on the main thread. Both
 * menu choices write a temporary JPEG into the app's external files directory, and that copy is
 * deleted ten seconds later. Saving goes through the create-document picker and request code 1,
 * and sharing goes through a chooser and request code 2. Both paths share imageId, exportPath and
 * progressDialog, and onPause and onResume arm and cancel the auto-lock timer.
 */
package com.obteren.passwordsafe.passwordentry

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Callable

import androidx.appcompat.app.AlertDialog
import unnamed.ActivityDismisser
import unnamed.AlarmHelper
import unnamed.AppSettings
import unnamed.App
import unnamed.BackupStorage
import unnamed.DatabaseHelper
import unnamed.ImageRecord
import unnamed.ResourceIds
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import unnamed.SessionManager

class PasswordEntryViewImageActivity : BaseActivity() {

    /**
     * Holds the running load so that a new loadImage call or onDestroy can cancel it before its
     * result reaches the views.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Shared by both export paths: the success and error runnables change its message, and the
     * export thread dismisses it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Stays -1 unless onCreate finds the extra, so an export without it looks up record -1.
     */
    private var imageId = -1
    /**
     * Path of the temporary JPEG. It is set when a menu choice is made, set again when the save
     * picker returns, and read by the request-2 branch to delete the shared copy.
     */
    private var exportPath: String? = null

    /**
     * Disposes the previous load first, so only the latest result can reach the view. Loading runs
     * on the IO scheduler, and the consumer runs on the main thread because it touches views.
     */
    private fun loadImage(id: Int) {
        loadDisposable?.dispose()
        loadDisposable = Observable
            .fromCallable(Callable { _loadImage(id) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { receivedImage: ByteArray ->
                if(isFinishing) return@Consumer
                // Any exception while decoding or showing the image is swallowed, so a bad image
                // leaves the spinner visible instead of crashing.
                try {
                    var bitmap: Bitmap? = null
                    // An empty array is how _loadImage reports "nothing found". Decoding is
                    // skipped, the bitmap stays null and the activity closes.
                    if (receivedImage.isNotEmpty()) {
                        val options = BitmapFactory.Options()
                        // RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha. For
                        // example, a 4000x3000 image needs about 24 MB instead of 48 MB.
                        options.inPreferredConfig = Bitmap.Config.RGB_565
                        options.inDither = true
                        // decodeByteArray returns null for bytes that are not a decodable image,
                        // which leads to the close branch below.
                        bitmap = BitmapFactory.decodeByteArray(receivedImage, 0, receivedImage.size, options)
                    }

                    if (bitmap == null || findViewById<SubsamplingScaleImageView>(ResourceIds.imageView) == null || findViewById<ProgressBar>(
                            ResourceIds.loadingIndicator) == null) { // close if the image can't be shown anyways
                        finish()
                        return@Consumer
                    }
                    val imageView = findViewById<SubsamplingScaleImageView>(ResourceIds.imageView)
                    imageView.setImage(
                        ImageSource.bitmap(
                            bitmap
                        )
                    )
                    val loadingIndicator = findViewById<ProgressBar>(ResourceIds.loadingIndicator)
                    // The spinner is hidden only after the bitmap has been handed to the view.
                    loadingIndicator.visibility = View.GONE
                } catch (ignored: Exception) { }
            })
    }

    /**
     * Runs on the IO thread. It returns an empty array instead of null when there is no current
     * entry or no record with this id, because RxJava 2 does not allow fromCallable to emit null.
     */
    private fun _loadImage(id: Int): ByteArray {
        var r: ByteArray? = null

        if (applicationContext != null) {
            val db = App.getInstance().currentEntry
            if (db != null) {
                val rec: ImageRecord? = db.images.findById(id)
                if (rec != null) {
                    r = rec.getImage(DatabaseHelper.getInstance(applicationContext),
                        applicationContext)
                }
            }
        }

        // Any of the missing cases above leaves r null, so the caller gets a zero-length array.
        return r ?: ByteArray(0)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  resultData: Intent?) {
        // Request 1 is the save picker. A null resultData, as on cancel, ends here without writing
        // anything.
        if (requestCode == 1) {
            if (resultData != null) {
                // The Uri of the document the user created; the temporary file is copied into it.
                val finalResultData = resultData.data
                progressDialog = ProgressDialog.show(
                    this,
                    "",
                    resources.getString(R.string.Export_In_Progress)
                )
                val b = this
                val exportThread = Thread(Runnable {
                    val lastExport = Date()
                    val db = App.getInstance().currentEntry
                    if (db != null) {
                        // The time part has no padding and uses dashes instead of colons, so
                        // 14:05:09 becomes "14-5-9". Two exports within the same second share a
                        // name.
                        val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
                        exportPath = "${AppSettings.getExternalFilesDir(b)}/${db.getTitle()}_${sdf.format(lastExport)}.jpg"

                        val file = File(exportPath!!)
                        // Removes an older file with the same name before writing.
                        if (file.exists()) {
                            file.delete()
                        }
                        try {
                            val rec: ImageRecord? = db.images.findById(imageId)
                            val data = rec?.getImage(DatabaseHelper.getInstance(baseContext),
                                    baseContext)
                            // A missing record or image throws IOException, so it takes the same
                            // error path as a failed write. use closes the stream even when that
                            // happens.
                            FileOutputStream(file.path).use { it.write(data ?: throw IOException("No data")) }
                            runOnUiThread(exportSuccessAction)
                        } catch (ignored: IOException) {
                            // The return skips the copy and the delayed delete, but the finally
                            // block still runs first, so the dialog shows the error for about 500
                            // ms and then closes.
                            runOnUiThread(exportErrorAction)
                            return@Runnable
                        } finally {
                            try {
                                // The pause keeps the dialog up long enough for the message posted
                                // just before to be read.
                                Thread.sleep(500)
                            } catch (ignored: InterruptedException) {
                            }
                            if (progressDialog != null) {
                                progressDialog!!.dismiss()
                            }
                        }
                        // Runs on this worker thread after the dialog is gone, copying the
                        // temporary JPEG into the picked document.
                        BackupStorage.copyToDocument(file.path, finalResultData, b)
                        // The temporary copy is removed ten seconds after the copy call returns;
                        // an interrupted sleep leaves it in place.
                        Thread(Runnable {
                            try {
                                Thread.sleep(10000)
                                if (file.exists()) {
                                    file.delete()
                                }
                            } catch (ignored: InterruptedException) {
                            }
                        }).start()
                    }
                })

                exportThread.start()
            }
        } else if (requestCode == 2) {
            // The shared file is deleted 10 seconds after the chooser returns. This gives the
            // receiving app time to read it through the FileProvider Uri. The path is taken now,
            // so a later share cannot change which file goes.
            val sharedPath = exportPath
            Thread(Runnable {
                try {
                    Thread.sleep(10000)
                    if (sharedPath != null && sharedPath.isNotEmpty()) {
                        val file = File(sharedPath)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                } catch (ignored: InterruptedException) {
                }
            }).start()
        } else {
            // Any other request code goes to the base class.
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    /**
     * Posted with runOnUiThread because the dialog belongs to the main thread. Only the message
     * changes here; the export thread handles dismissal.
     */
    private val exportSuccessAction = Runnable {
        progressDialog?.setMessage(resources.getString(R.string.Export_Success))
    }
    private val exportErrorAction = Runnable {
        progressDialog?.setMessage(resources.getString(R.string.Export_Error))
    }

    override fun onCreate(sis: Bundle?) {
        // Create Logout Receiver
        registerReceiver(logoutReceiver, createLogoutFilter())

        super.onCreate(sis)

        // Without a window background, nothing is painted under the full-screen layout.
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_viewimage)

        val toolbar =
            findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val actionBarHome = supportActionBar
        if (actionBarHome != null) {
            actionBarHome.setHomeButtonEnabled(true)
        }

        val actionBarComment = supportActionBar
        if (actionBarComment != null) {
            actionBarComment.setTitle(getString(R.string.Extended_Header_View_Image))
        }

        // Get the passed image ID
        val extras = intent.extras
        // Without the extra, no load starts, the spinner keeps spinning and imageId stays -1.
        if (extras != null && extras.containsKey("imageID")) {
            imageId = extras.getInt("imageID")
            loadImage(imageId)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        // Inflates the menu that holds the menu_share item handled in onOptionsItemSelected.
        menuInflater!!.inflate(R.menu.options_menu_share, menu)
        return true
    }

    override fun onDestroy() {
        // Cancels a load that is still running, so its consumer does not touch views of a
        // destroyed activity.
        loadDisposable?.dispose()

        super.onDestroy()
    }

    @SuppressLint("SimpleDateFormat")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home
            android.R.id.home -> {
                // Home closes the viewer with RESULT_CANCELED.
                ActivityDismisser.dismiss(
                    this,
                    this
                )
                setResult(Activity.RESULT_CANCELED, null)
                finish()
                return true
            }

            R.id.menu_share -> {
                // The order matters: index 0 means save to a document and index 1 means share,
                // matching the i checked in the listener.
                val list = arrayOfNulls<CharSequence>(2)
                list[0] = getString(R.string.Export_Menu)
                list[1] = getString(R.string.Share_Menu)
                val ab = AlertDialog.Builder(this)
                val b = this
                ab.setItems(
                    list,
                    DialogInterface.OnClickListener { _, i ->
                        val lastExport = Date()
                        val db = App.getInstance().currentEntry
                        if (db != null) {
                            val sdf = SimpleDateFormat("yyyy-MM-dd_H-m-s")
                            // Built here for both choices. The save path builds the name again
                            // when the picker returns, with a new timestamp.
                            exportPath = AppSettings.getExternalFilesDir(
                                baseContext
                            ).toString() + "/" + db.getTitle() + "_" + sdf.format(lastExport) + ".jpg"
                            if (i == 0) {
                                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                                intent.addCategory(Intent.CATEGORY_OPENABLE)
                                // Only a suggested file name; the user can change it in the
                                // picker.
                                intent.putExtra(
                                    Intent.EXTRA_TITLE,
                                    db.getTitle() + "_" + sdf.format(lastExport) + ".jpg"
                                )
                                intent.type = "application/*"

                                try {
                                    // Request code 1 routes the picker's result to the save branch
                                    // of onActivityResult.
                                    startActivityForResult(intent, 1)
                                } catch (ignored: ActivityNotFoundException) {
                                    // Shown when no app can handle ACTION_CREATE_DOCUMENT.
                                    Toast.makeText(
                                        baseContext,
                                        R.string.Error_Access_Framework,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                // Sharing needs no picker, so the file is written on a worker
                                // thread right away.
                                progressDialog = ProgressDialog.show(
                                    b,
                                    "",
                                    resources.getString(R.string.Export_In_Progress)
                                )
                                val exportThread = Thread(Runnable {
                                    val file = File(exportPath!!)
                                    if (file.exists()) {
                                        file.delete()
                                    }
                                    try {
                                        val rec: ImageRecord? = db.images.findById(imageId)
                                        val data = rec?.getImage(DatabaseHelper.getInstance(baseContext),
                                            baseContext)
                                        FileOutputStream(file.path).use { it.write(data ?: throw IOException("No data")) }
                                        runOnUiThread(exportSuccessAction)
                                    } catch (ignored: IOException) {
                                        runOnUiThread(exportErrorAction)
                                        return@Runnable
                                    } finally {
                                        try {
                                            Thread.sleep(500)
                                        } catch (ignored: InterruptedException) {
                                        }
                                        if (progressDialog != null) {
                                            progressDialog!!.dismiss()
                                        }
                                    }

                                    // open chooser to share the file
                                    val sendIntent = Intent(Intent.ACTION_SEND)
                                    // getUriForFile turns the file into a content Uri that the
                                    // receiving app can read. It throws IllegalArgumentException
                                    // if the authority does not match a declared provider or the
                                    // file lies outside its configured paths.
                                    sendIntent.putExtra(
                                        Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(
                                            baseContext,
                                            "com.example.passwordsafe.fileprovider.huawei",
                                            file
                                        )
                                    )
                                    sendIntent.type = "application/*"
                                    try {
                                        // Request code 2 makes onActivityResult schedule deletion
                                        // of the shared file when the chooser returns.
                                        startActivityForResult(
                                            Intent.createChooser(
                                                sendIntent,
                                                resources.getString(R.string.Export_Share)
                                            ), 2
                                        )
                                    } catch (ignored: ActivityNotFoundException) {
                                        Toast.makeText(
                                            baseContext,
                                            R.string.Error_Access_Framework,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                })

                                exportThread.start()
                            }
                        }
                    }
                )

                ab.show()
                return true
            }
        }

        // Items not handled above go to the base class.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The timer is armed only while unlocked, so a locked session does not start one.
        if (App.getInstance().isUnlocked()) {
            // start auto lock timer
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()

        // Cancels the timer armed in onPause, then lets SessionManager decide whether a login is
        // needed before the screen is used.
        AlarmHelper.cancelAutoLock(applicationContext)

        // determine if we need to login before letting the app resume
        SessionManager.requireLogin(applicationContext)
    }
}
