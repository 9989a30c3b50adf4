/*
 * Draws a circle split into equal pie slices, one per colour in fillColors, starting at twelve
 * o'clock and running clockwise. The attribute constructor reads size, radius, fill and stroke
 * settings, and each constructor then sets a minimum size from radius and stroke width. A slice
 * whose colour equals the app's transparent colour is also outlined in the stroke colour, so it
 * stays visible. setFillColors and setStrokeColor only store values and don't request a redraw.
 */
package com.obteren.passwordsafe.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.huawei.R.styleable as Styleables
import androidx.core.content.ContextCompat

/**
 * Draws a circle split into equal arcs, one per fill color.
 */
class CircleIndicatorView : View {
    private var strokeColor = 0xFFFF8C00.toInt() // Orange
    /**
     * Used only for the minimum size; the drawn outline is always 1 px wide.
     */
    private var strokeWidth = 1
    private var fillColors = ArrayList<Int>()
    private var radius = 20
    private val arcBounds = RectF()
    private var indicatorSize = 0

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Attributes are read by their position in the CircleIndicatorView styleable array, not by
        // named constants, so the order of that declaration decides which value lands where. The
        // XML fill colour becomes the single initial slice; the code-only constructor starts with
        // no slices.
        val ta = context?.obtainStyledAttributes(attrs, Styleables.CircleIndicatorView, defStyleAttr, 0)
        if (ta != null) {
            strokeColor = ta.getColor(3, strokeColor)
            strokeWidth = ta.getDimensionPixelSize(4, strokeWidth)
            val fillColor = ta.getColor(2, 0xFFFFAB00.toInt())
            fillColors.add(fillColor)
            radius = ta.getDimensionPixelSize(1, radius)
            indicatorSize = ta.getDimensionPixelSize(0, indicatorSize)
            ta.recycle()
        }
        updateMinimumSize()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        // called from XML
        updateMinimumSize()
    }

    constructor(context: Context?) : super(context) {
        // called via code
        updateMinimumSize()
    }


    private fun getFill(): Paint {
        val out = Paint(Paint.ANTI_ALIAS_FLAG)
        out.style = Paint.Style.FILL
        return out
    }

    fun createStrokePaint(width: Int): Paint {
        val out = Paint(Paint.ANTI_ALIAS_FLAG)
        out.strokeWidth = width.toFloat();
        out.color = this.strokeColor
        out.style = Paint.Style.STROKE
        return out
    }

    fun updateMinimumSize() {
        // Example: radius 20 and strokeWidth 1 give a minimum height of 41 px and a minimum width
        // of 46 px.
        minimumHeight = radius * 2 + strokeWidth
        minimumWidth = radius * 2 + strokeWidth + 5
    }

    fun getStrokeColor(): Int {
        return this.strokeColor
    }


    public override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val w = width
        val h = height
        val cx = w / 2
        val cy = h / 2

        // True only for exactly one transparent slice; the arc bounds then shrink by 1 px on every
        // side, e.g. radius 20 centred at x 25 spans 6 to 44 instead of 5 to 45.
        val needsTransparencyFix = if (fillColors.size == 1) (fillColors[0] ?: 0) == ContextCompat.getColor(context, R.color.transparent) else false
        arcBounds.top = (cy - radius + if (needsTransparencyFix) 1 else 0).toFloat()
        arcBounds.bottom = (cy + radius - if (needsTransparencyFix) 1 else 0).toFloat()
        arcBounds.left = (cx - radius + if (needsTransparencyFix) 1 else 0).toFloat()
        arcBounds.right = (cx + radius - if (needsTransparencyFix) 1 else 0).toFloat()

        // -90 degrees is the top of the circle; with three colours each slice sweeps 120 degrees.
        var start = -90f
        val sweep = (360f / fillColors.size)

        val fill = getFill()
        val stroke = createStrokePaint(1)
        for (i in 0 until fillColors.size) {
            fill.color = fillColors[i]
            // useCenter true closes each arc to the centre, so the slices are filled wedges.
            canvas?.drawArc(arcBounds, start, sweep, true, fill)
            if ((fillColors[i] ?: 0) == ContextCompat.getColor(context, R.color.transparent)) {
                // We are a transparent color (invisible) -> draw a border
                canvas?.drawArc(arcBounds, start, sweep, true, stroke)
            }
            start += sweep
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list appear on the next
     * draw.
     */
    fun setFillColors(fillColor: ArrayList<Int>) {
        this.fillColors = fillColor

    }

    fun setStrokeColor(newStrokeColor: Int) {
        this.strokeColor = newStrokeColor

    }
}
