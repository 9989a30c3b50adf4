/*
 * Read-only version of the image card: shows the thumbnail of one image of the current entry on a
 * rounded card and opens the full image screen when tapped. The init block inflates the layout,
 * sets an 8 dp corner radius and 2 dp margins, registers the image click and loads the thumbnail.
 * Nothing is shown unless the app's current entry holds an image with this id.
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
class ImageElementViewView(context: Context, imageId: Int) : CardView(context), View.OnClickListener {

    /**
     * 0 until init stores the constructor argument; declared before init, so that value is kept.
     */
    private var imageId = 0

    init {
        val inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.inflate(R.layout.view_imageelement_view, this, true)

        this.radius = DebugLog.dpToPx(8.0f, context)

        val layout = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = DebugLog.dpToPx(2.0f, context).toInt()
        layout.setMargins(margin, margin, margin, margin)
        this.layoutParams = layout

        val imgView = findCachedView(ResourceIds.imageView) as ImageView
        imgView.setOnClickListener(this)

        // Errors are logged only when AppSettings.Accessors.isUnsupported() returns true.
        try {
            this.imageId = imageId
            loadImage()
        } catch (e: Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(this.context, Log.getStackTraceString(e))
            }
        }

    }

    fun loadImage() {
        try {
            // With no current entry, no images or no image for this id, the view stays empty.
            val entry = App.getInstance().getCurrentEntry()
            val images = entry?.images
            // Each missing step (no entry, no image list, no matching id) yields null, and the
            // card stays empty.
            val imgRecord = if (entry == null) null else if (images == null) null else images.findById(imageId)

            if (imgRecord != null) {
                // Load image
                val bitmap: Bitmap? = BitmapFactory.decodeByteArray(imgRecord.thumbnailBytes, 0, imgRecord.thumbnailBytes?.size ?: 0)
                (findCachedView(ResourceIds.imageView) as ImageView).setImageBitmap(bitmap)
            }
        } catch (e:Exception) {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(context, Log.getStackTraceString(e))
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imageView ->  {
                // Start image view
                val intent = Intent(this.context, PasswordEntryViewImageActivity::class.java)
                // The image id travels under the key "imageID".
                intent.putExtra("imageID", imageId)
                context.startActivity(intent)
            }
        }
    }


    // Cache to avoid looking up views every time
    private var viewCache: HashMap<Int, View>? = null
    /**
     * viewCache is declared after the init block, so its null initializer runs after init and
     * drops what init cached; lookups are simply repeated later.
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
