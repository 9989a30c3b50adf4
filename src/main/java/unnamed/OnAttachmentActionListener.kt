package unnamed

/**
 * Actions of a shown attachment: open it in a viewer, or export or share it.
 */
interface OnAttachmentActionListener {
    fun openAttachment(attachment: Attachment?)
    fun showExportShareDialog(attachment: Attachment?)
}
