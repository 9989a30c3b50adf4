/*
 * Shows one attachment of an entry read-only, as a row with the file name, the formatted size, and
 * share and open buttons. Setup in init inflates the row layout into this view, sets full width
 * with a bottom margin, fills the labels once and connects both buttons to the action listener.
 * Each button forwards the attachment held at click time. Assigning a new attachment therefore
 * changes what the buttons act on, but not the name and size already shown. With no listener set,
 * clicks do nothing.
 */
package com.obteren.passwordsafe.passwordentry.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obteren.passwordsafe.huawei.R
import unnamed.Attachment
import unnamed.FileSizeFormatter
import unnamed.OnAttachmentActionListener
import unnamed.ResourceIds

@SuppressLint("ViewConstructor")
class AttachmentViewView(context: Context, var attachment: Attachment) :
    ConstraintLayout(context) {
    /**
     * Id-to-view map, made on first use by findCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var openAttachmentListener: OnAttachmentActionListener? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.inflate(R.layout.view_attachment_view, this, true)

        clipChildren = false

        // Measure if the view has not been laid out yet
        if (this.height == 0) this.measure(0, 0)

        // Bottom margin
        val layoutParams =
            ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
            0, 0, 0,
            resources.getDimensionPixelSize(R.dimen.Separator_TopBottom_Padding)
        )
        this.layoutParams = layoutParams

        (findCachedView(ResourceIds.attachmentFileName) as TextView?)?.text = attachment.filename
        (findCachedView(ResourceIds.attachmentSize) as TextView?)?.text =
            FileSizeFormatter.format(attachment.size)

        (findCachedView(ResourceIds.shareAttachment) as ImageButton?)?.setOnClickListener {
            openAttachmentListener?.showExportShareDialog(this@AttachmentViewView.attachment)
        }


        (findCachedView(ResourceIds.openAttachment) as ImageButton?)?.setOnClickListener {
            openAttachmentListener?.openAttachment(this@AttachmentViewView.attachment)
        }
    }

    fun findCachedView(id: Int): View? {
        if (viewCache == null) { viewCache = HashMap() }
        // Absent keys and stored nulls look alike, so ids that resolved to no view are searched
        // again each time.
        var cachedView = viewCache!![id]

        // Look up and cache on first access
        if (cachedView == null) {
            cachedView = findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }

    /**
     * Can be set after construction; both click handlers read this field when the click happens.
     */
    fun setOnOpenAttachmentListener(listener: OnAttachmentActionListener?) {
        this.openAttachmentListener = listener
    }
}
