// Stand-in for an outside fast-scroller view for RecyclerView (the fastscroller_* ids and the
// layout recycler_view_fast_scroller__fast_scroller in ResourceIds belong to it), which no
// registry here serves. Written from PasswordDataFragment's calls. setViewsToUse inflates the
// given layout and takes from it the bubble (a TextView) and the handle, which then sit side by
// side at the top end of this view. Dragging on the handle's column scrolls the list to the same
// share of its items, moves the handle, shows the bubble beside it with the item's number and
// hides the floating action button until the finger is lifted. Scrolling the list moves the
// handle. `initialized` is the caller's own flag.
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FastScroller @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var initialized = false

    private var recyclerView: RecyclerView? = null
    private var fab: FloatingActionButton? = null
    private var bubble: TextView? = null
    private var handle: View? = null
    private var dragging = false

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (!dragging) {
                val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
                val share = if (range > 0) recyclerView.computeVerticalScrollOffset().toFloat() / range else 0f
                moveViews(share)
            }
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END or Gravity.TOP
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun setFab(fab: FloatingActionButton?) {
        this.fab = fab
    }

    fun setViewsToUse(layout: Int, bubbleId: Int, handleId: Int) {
        removeAllViews()
        LayoutInflater.from(context).inflate(layout, this, true)
        val bubble = findViewById<TextView>(bubbleId)
        val handle = findViewById<View>(handleId)
        removeAllViews()
        for (view in listOf<View>(bubble, handle)) {
            val params = view.layoutParams
            (view.parent as? ViewGroup)?.removeView(view)
            addView(view, LayoutParams(params.width, params.height))
        }
        bubble.visibility = View.GONE
        this.bubble = bubble
        this.handle = handle
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handle = handle ?: return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (event.x < handle.left) return false
                dragging = true
                fab?.hide()
                bubble?.visibility = View.VISIBLE
                scrollTo(event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                scrollTo(event.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                bubble?.visibility = View.GONE
                fab?.show()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun scrollTo(y: Float) {
        val share = if (height > 0) (y / height).coerceIn(0f, 1f) else 0f
        moveViews(share)
        val list = recyclerView ?: return
        val count = list.adapter?.itemCount ?: 0
        if (count == 0) return
        val position = Math.round(share * (count - 1))
        val layoutManager = list.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            list.scrollToPosition(position)
        }
        bubble?.text = (position + 1).toString()
    }

    private fun moveViews(share: Float) {
        val handle = handle ?: return
        handle.translationY = share * (height - handle.height).coerceAtLeast(0)
        bubble?.let { it.translationY = (handle.translationY + handle.height / 2f - it.height / 2f).coerceIn(0f, (height - it.height).coerceAtLeast(0).toFloat()) }
    }
}
