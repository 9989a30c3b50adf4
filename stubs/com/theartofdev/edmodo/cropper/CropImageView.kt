// Stand-in for the image cropper view (com.theartofdev.edmodo.cropper.CropImageView), which no
// registry here serves. Written from CropImageActivity's calls: it shows its bitmap fitted and
// centred, rotates it by whole degrees, and crops it to a centred frame (the middle 80% of the
// image in each direction), which it draws over the image.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    enum class ScaleType { FIT_CENTER }

    /** Only FIT_CENTER is known: the image is fitted into the view and centred. */
    var scaleType: ScaleType = ScaleType.FIT_CENTER
        set(value) {
            field = value
            invalidate()
        }

    private var bitmap: Bitmap? = null
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        invalidate()
    }

    /** Turns the image clockwise by the given degrees (negative: anticlockwise). */
    fun rotateImage(degrees: Int) {
        val source = bitmap ?: return
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        invalidate()
    }

    /** A new bitmap holding the part of the image inside the crop frame, or null with no image. */
    val croppedImage: Bitmap?
        get() {
            val source = bitmap ?: return null
            val frame = cropFrame(source.width.toFloat(), source.height.toFloat())
            val left = frame.left.toInt()
            val top = frame.top.toInt()
            val width = maxOf(1, frame.width().toInt())
            val height = maxOf(1, frame.height().toInt())
            val cropped = Bitmap.createBitmap(source, left, top, width, height)
            return if (cropped === source) source.copy(source.config ?: Bitmap.Config.ARGB_8888, false) else cropped
        }

    /** Lets go of the image; the view shows nothing until a new one is set. */
    fun clearImage() {
        bitmap = null
        invalidate()
    }

    private fun cropFrame(width: Float, height: Float): RectF =
        RectF(width * 0.1f, height * 0.1f, width * 0.9f, height * 0.9f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = bitmap ?: return
        val viewWidth = (width - paddingLeft - paddingRight).toFloat()
        val viewHeight = (height - paddingTop - paddingBottom).toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f) return
        val scale = minOf(viewWidth / image.width, viewHeight / image.height)
        val shownWidth = image.width * scale
        val shownHeight = image.height * scale
        val left = paddingLeft + (viewWidth - shownWidth) / 2
        val top = paddingTop + (viewHeight - shownHeight) / 2
        val shown = RectF(left, top, left + shownWidth, top + shownHeight)
        canvas.drawBitmap(image, Rect(0, 0, image.width, image.height), shown, imagePaint)

        val frame = cropFrame(shownWidth, shownHeight)
        frame.offset(left, top)
        canvas.drawRect(shown.left, shown.top, shown.right, frame.top, shadePaint)
        canvas.drawRect(shown.left, frame.bottom, shown.right, shown.bottom, shadePaint)
        canvas.drawRect(shown.left, frame.top, frame.left, frame.bottom, shadePaint)
        canvas.drawRect(frame.right, frame.top, shown.right, frame.bottom, shadePaint)
        canvas.drawRect(frame, framePaint)
    }
}
