/*
 * Shows the thumbnail of one image of the app's current entry on a rounded card, with buttons to
 * edit and remove it. The init block inflates the layout, sets an 8 dp corner radius and 2 dp
 * margins, makes this view the click listener of the image and both buttons, and loads the
 * thumbnail. Images are always looked up through the current entry, so the card only shows
 * something while that entry holds an image with this id. Tapping the image opens the full image
 * screen, remove deletes the image from the entry and tells the removed-listener, and edit only
 * passes the id on.
 */
package com.obteren.passwordsafe.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.passwordentry.PasswordEntryViewImageActivity
import unnamed.AppSettings
import unnamed.App
import unnamed.DebugLog
import unnamed.ResourceIds

/**
 * The only constructor takes an image id, so this view can't be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class ImageElementEditView(context: Context, imageID: Int) : CardView(context), View.OnClickListener {

    /**
     * Holds -1 until init stores the constructor argument; declared before init, so that
     * assignment is kept.
     */
    private var imageID = -1
    private var imageRemovedListener: ImageRemovedListener? = null
    private var editImageListener: EditImageListener? = null
    interface ImageRemovedListener {
        fun onImageRemoved()
    }
    interface EditImageListener {
        fun onEditImageClicked(imageID: Int)
    }


    init {
        val inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.inflate(R.layout.view_imageelement_edit, this, true)

        // Corner radius and margins are given in dp and converted to pixels.
        this.radius = DebugLog.dpToPx(8.0f, context)

        val layout = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = DebugLog.dpToPx(2.0f, context).toInt()
        layout.setMargins(margin, margin, margin, margin)
        this.layoutParams = layout

        val imgView = findCachedView(ResourceIds.imageView) as ImageView
        imgView.setOnClickListener(this)

        val btnEdit = findCachedView(ResourceIds.btnEditImage) as ImageButton
        btnEdit.setOnClickListener(this)

        val btnRemove = findCachedView(ResourceIds.btnRemoveImage) as ImageButton
        btnRemove.setOnClickListener(this)

        // loadImage catches its own exceptions; errors are logged only when
        // AppSettings.Accessors.isUnsupported() returns true.
        try {
            this.imageID = imageID
            loadImage()
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(this.context, Log.getStackTraceString(e))
            }
        }

    }

    fun loadImage() {
        try {
            // The image comes from AppState's current entry. With no entry, no images or no
            // image for this id, the view stays empty.
            val entry = App.getInstance().getCurrentEntry()
            val images = entry?.images
            // Each missing step (no entry, no image list, no matching id) yields null, and nothing
            // is drawn.
            val imgRecord = if (entry == null) null else if (images == null) null else images.findById(imageID)

            if (imgRecord != null) {
                val options = BitmapFactory.Options()
                // RGB_565 uses 2 bytes per pixel and no alpha, with dithering to soften the
                // banding.
                options.inPreferredConfig = Bitmap.Config.RGB_565
                options.inDither = true

                // Load image
                val bitmap: Bitmap? = BitmapFactory.decodeByteArray(imgRecord.thumbnailBytes, 0, imgRecord.thumbnailBytes?.size ?: 0, options)
                (findCachedView(ResourceIds.imageView) as ImageView).setImageBitmap(bitmap)
            }
        } catch (e:Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Dispatches on the id of the clicked child; clicks on any other view do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imageView ->  {
                // Start image view
                val intent = Intent(this.context, PasswordEntryViewImageActivity::class.java)
                // The image id travels under the key "imageID".
                intent.putExtra("imageID", imageID)
                context.startActivity(intent)
            }
            R.id.btnRemoveImage -> {
                // Delete
                val entry = App.getInstance().getCurrentEntry()
                val images = entry?.images
                // With no current entry or no image list nothing is deleted, yet the listener is
                // still notified; the card itself stays in place.
                images?.deleteImage(imageID)
                imageRemovedListener?.onImageRemoved()
            }
            R.id.btnEditImage -> {
                // Edit
                editImageListener?.onEditImageClicked(imageID)
            }
        }
    }

    fun setOnEditImageClickedListener(listener: EditImageListener) {
        this.editImageListener = listener
    }
    fun setOnImageRemovedListener(listener: ImageRemovedListener) {
        this.imageRemovedListener = listener
    }


    // Cache to avoid looking up views every time
    private var viewCache: HashMap<Int, View>? = null
    /**
     * viewCache is declared after the init block, so its null initializer runs after init and the
     * lookups made there are cached again on later use.
     */
    private fun findCachedView(id: Int) : View {
        // Find from cache
        var view: View? = if (viewCache == null) null else viewCache!![id]
        if (view == null) {
            // Find from UI
            view = findViewById(id)
            // Add to cache
            if (viewCache == null) {
                viewCache = HashMap()
            }
            viewCache!![id] = view
        }
        return view
    }

}
