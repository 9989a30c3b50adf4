/*
 * A card holding a search field and a clear button, hidden until animateIn slides it open. The
 * clear button toggles it: when hidden it animates in, and when shown it clears the text and may
 * animate out. While visible, each text edit calls the listener's onDone. The start of each
 * animation reports the new enabled state through onEnabledChanged. Child views are looked up once
 * through findCachedView, and later calls reuse the stored reference.
 */
package com.obteren.passwordsafe.ui.views

import android.animation.Animator
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton

import androidx.cardview.widget.CardView

import com.obteren.passwordsafe.huawei.R

import unnamed.AppSettings
import androidx.core.content.ContextCompat
import unnamed.DebugLog
import unnamed.ResultCallback
import unnamed.ResourceIds

@Suppress("MemberVisibilityCanPrivate")
class SearchBoxView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CardView(context, attrs, defStyleAttr), TextWatcher {
    private var listener: ResultCallback? = null
    /**
     * Map from view id to found child view, created on the first findCachedView call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.inflate(R.layout.view_searchbox, this, true)

        radius = DebugLog.dpToPx(20f, context)
        // Starts hidden; animateIn makes it visible when its animation starts.
        visibility = View.GONE
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.searchbox_background))
        elevation = 0f

        (findCachedView(ResourceIds.btnClearSearch) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClearClicked()
            }
        })

        val edgEdit = this.findCachedView(ResourceIds.editSearch) as EditText
        // The view watches its own field, and onDetachedFromWindow removes this watcher again.
        edgEdit.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable?) {
        // Edits made while the box is hidden or gone are not reported. The clearing done in
        // onClearClicked happens while visible, so it does trigger onDone.
        if (visibility == View.VISIBLE) {
            listener?.onDone()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Animates the searchbox to appear and focuses it
     */
    fun animateIn() {
        val p = parent ?: null
        val parentWidth = (p as? ViewGroup)?.width ?: 0

        // Starts offset by half the parent's width and zero width, e.g. parent 1080 px gives 540,
        // then slides to 0 while growing. If the parent is not a ViewGroup the offset is 0.
        translationX = (parentWidth / 2.0f)
        scaleX = 0.0f
        alpha = 0.0f
        animate()
                ?.translationX(0.0f)
                ?.scaleX(1.0f)
                ?.alpha(1.0f)
                ?.setDuration(200L)
                ?.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {}
                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationStart(animation: Animator?) {
                        // Shown as the animation begins so the growth is seen, then the field
                        // takes focus.
                        visibility = View.VISIBLE

                        val edgEdit = this@SearchBoxView.findCachedView(ResourceIds.editSearch) as EditText
                        edgEdit.requestFocus()

                        this@SearchBoxView.listener?.onEnabledChanged(true)
                    }
                })
    }

    /**
     * Animates the searchbox to disappear
     */
    fun animateOut() {
        // Resets to the fully shown state so the exit animation always starts from the same place.
        translationX = 0.0f
        scaleX = 1.0f
        alpha = 1.0f
        animate()
                ?.translationX(((parent as? ViewGroup)?.width ?: 0) / 2.0f)
                ?.scaleX(0.0f)
                ?.alpha(0.0f)
                ?.setDuration(200L)
                ?.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        // Hidden only at the end so the shrinking stays visible.
                        visibility = View.GONE
                    }
                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationStart(animation: Animator?) {
                        this@SearchBoxView.listener?.onEnabledChanged(false)
                    }
                })
    }

    fun onClearClicked() {
        // The same button opens the box when hidden and clears it when shown.
        if (visibility == View.VISIBLE) {
            val edgEdit = this.findCachedView(ResourceIds.editSearch) as EditText
            edgEdit.text.clear()

            // In split screen the box stays open after clearing; otherwise it also closes.
            if (!AppSettings.Accessors.getSplitScreen(context)) {
                animateOut()
            }
        } else {
            animateIn()
        }
    }

    fun updateImeOptions() {
        val edgEdit = this.findCachedView(ResourceIds.editSearch) as EditText
        // Keyboard options come from the incognito keyboard setting, so this must be called again
        // after that setting changes.
        edgEdit.imeOptions = AppSettings.Accessors.getIncognitoKeyboardFlag(context)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val edgEdit = this.findCachedView(ResourceIds.editSearch) as EditText
        edgEdit.removeTextChangedListener(this)
    }

    fun getSearchTerm(): String {
        val edgEdit = this.findCachedView(ResourceIds.editSearch) as EditText
        return edgEdit.text.toString()
    }

    fun setSearchBoxListener(listener: ResultCallback?) {
        this.listener = listener
    }

    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: viewCache ?: HashMap<Int, View?>().apply { viewCache = this }
        var view = cache[id]
        // A null result is stored but looked up again on every call, so a missing id is searched
        // each time.
        if (view == null) {
            view = findViewById(id)
            cache[id] = view
        }
        return view
    }

}
