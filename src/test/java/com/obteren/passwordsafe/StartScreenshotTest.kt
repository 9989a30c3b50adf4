/*
 * Robolectric test that launches whatever activity the package's launch intent names and renders
 * its window into a bitmap. It then writes that bitmap as a PNG, using native graphics mode so the
 * drawing yields real pixels. The test passes as long as a non-empty file is written.
 */
package com.obteren.passwordsafe

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.content.Context
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the launcher activity named in the manifest and saves its first screen to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenshotTest {

    @Test
    fun savesTheFirstScreen() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The !! makes the test fail at once if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the view tree exists before it is drawn.
        val activity = Robolectric.buildActivity(type, launch).setup().get()

        val decor = activity.window.decorView
        // A decor view that was never laid out has width 0, and createBitmap rejects a zero size.
        // So the view is measured and laid out at the full display size first.
        if (decor.width == 0) {
            val metrics = context.resources.displayMetrics
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))

        val file = File("target/start.png")
        file.parentFile?.mkdirs()
        // A quality of 100 is ignored for PNG, which is lossless. The use block closes the stream
        // even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(file.length() > 0)
    }
}
