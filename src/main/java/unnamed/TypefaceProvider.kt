package unnamed

import android.content.Context
import android.graphics.Typeface

/**
 * Typefaces for text and password fields.
 */
object TypefaceProvider {
    fun getDefaultTypeface(context: Context?): Typeface = Typeface.DEFAULT

    fun getPasswordTypeface(context: Context?): Typeface = Typeface.MONOSPACE
}
