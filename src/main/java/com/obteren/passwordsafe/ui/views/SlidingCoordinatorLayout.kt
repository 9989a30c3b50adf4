package com.obteren.passwordsafe.ui.views

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.WindowManager

import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * Position expressed as a fraction of the display size rather than in pixels.
 */
class SlidingCoordinatorLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int
= 0)
    : CoordinatorLayout(context, attributeSet, defStyleAttr) {

    /**
     * Gets the horizontal offset in relation to the screen width
     */
    fun getXFraction(): Float {
        val point = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(point)

        val screenWidth = point.x
        // For example, x = 540 on a 1080 px wide display gives 0.5. A zero size gives 0 instead of
        // dividing by zero.
        return if (screenWidth == 0) 0.0f else x / screenWidth
    }

    /**
     * Gets the vertical offset in relation to the screen height
     */
    fun getYFraction(): Float {
        val point = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(point)

        val screenHeight = point.y
        return if (screenHeight == 0) 0.0f else y / screenHeight
    }

    /**
     * Sets the horizontal offset in relation to the screen width
     */
    fun setXFraction(fraction: Float) {
        val point = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(point)

        val screenWidth = point.x
        // For example, 0.5 on a 1080 px wide display puts x at 540. A zero size puts the view at
        // 0.
        val x = if (screenWidth > 0) (fraction * screenWidth) else 0f

        this.x = x
    }

    /**
     * Sets the vertical offset in relation to the screen height
     */
    fun setYFraction(fraction: Float) {
        val point = Point()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(point)

        val screenHeight = point.y
        val y = if (screenHeight > 0) (fraction * screenHeight) else 0f

        this.y = y
    }
}
