/*
 * Shows one attachment of an entry being edited as a row with its file name, formatted size and a
 * remove button. The init block inflates the row layout into this view, gives it full width and a
 * bottom margin, fills the two labels and wires the button. A click removes the attachment from
 * the app's current entry and then tells the listener. Child views are fetched through an
 * id-to-view map that is built lazily. A listener set at any time after construction is still
 * used, because the click reads the field only when it fires.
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
import unnamed.App
import unnamed.Attachment
import unnamed.FileSizeFormatter
import unnamed.ResourceIds

@SuppressLint("ViewConstructor")
class AttachmentEditView(context: Context, var attachment: Attachment) :
    ConstraintLayout(context) {
    /**
     * Map from view id to child view, created on the first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var removedListener: OnAttachmentRemovedListener? = null

    interface OnAttachmentRemovedListener {
        fun onAttachmentRemoved()
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.inflate(R.layout.view_attachment_edit, this, true)

        clipChildren = false

        // Measure if the view has not been laid out yet
        if (this.height == 0) this.measure(0, 0)

        // Bottom margin
        val layoutParams =
            ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only the bottom margin is non-zero; getDimensionPixelSize turns the separator padding
        // dimension into whole pixels.
        layoutParams.setMargins(
            0, 0, 0,
            resources.getDimensionPixelSize(R.dimen.Separator_TopBottom_Padding)
        )
        this.layoutParams = layoutParams

        (findCachedView(ResourceIds.attachmentFileName) as TextView?)?.text = attachment.filename
        (findCachedView(ResourceIds.attachmentSize) as TextView?)?.text =
            FileSizeFormatter.format(attachment.size)

        (findCachedView(ResourceIds.removeAttachment) as ImageButton?)?.setOnClickListener {
            // Removal is by id on the current entry's attachment list. With no current entry or no
            // list, nothing is removed, yet the listener below is still told.
            App.getInstance().currentEntry?.attachments?.removeAttachment(this@AttachmentEditView.attachment.attachmentId)
            removedListener?.onAttachmentRemoved()
        }
    }

    fun findCachedView(id: Int): View? {
        if (viewCache == null) { viewCache = HashMap() }
        // A miss and a stored null both read as null here, so an id that findViewById could not
        // resolve is looked up again on every call.
        var cachedView = viewCache!![id]

        // Look up and cache on first access
        if (cachedView == null) {
            cachedView = findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }

    fun setOnAttachmentRemovedListener(listener: OnAttachmentRemovedListener?) {
        this.removedListener = listener
    }
}
