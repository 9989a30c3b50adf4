/*
 * Shows the current password entry's categories, images, content elements and attachments, and
 * starts attachment export. onViewCreated reads App.getInstance().currentEntry and fills each
 * section; each show method clears its container first, so repeated calls do not duplicate views.
 * Attachment views call back through OnAttachmentActionListener: openAttachment runs
 * OpenExportTask, and showExportShareDialog hands the choice to ExportDialogListener. Those
 * workers share progressDialog, pendingAttachment and the two export actions with this fragment.
 * onActivityResult then acts on request codes 1, 2 and 3 to save to the chosen document or to
 * start the delayed temp-file cleanup.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.passwordentry.views.AttachmentViewView
import com.obteren.passwordsafe.ui.views.CategoryChipView
import com.obteren.passwordsafe.ui.views.ImageElementViewView

class PasswordEntryDataFragment : Fragment(), OnAttachmentActionListener {

    /**
     * Created once in onCreate and kept across view recreation; attached to the list in
     * onViewCreated and detached in onDestroyView.
     */
    var adapter: ContentElementAdapter? = null
    /**
     * Assigned by whichever export path starts; the worker tasks update its message and dismiss
     * it.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Attachment waiting for the document-picker result: set by ExportDialogListener, read in
     * onActivityResult, reset to null by SaveAttachmentTask.
     */
    var pendingAttachment: Attachment? = null

    /**
     * Posted to the UI thread by the export workers; with no dialog showing it does nothing.
     */
    val exportSuccessAction = Runnable {
        if (progressDialog != null) {
            progressDialog?.setMessage(resources.getString(R.string.Export_Success))
        }
    }

    val exportErrorAction = Runnable {
        if (progressDialog != null) {
            progressDialog?.setMessage(resources.getString(R.string.Export_Error))
        }
    }

    /**
     * A missing context, a null attachment or a missing list container each make this a no-op.
     */
    fun addAttachmentView(attachment: Attachment?) {
        val context = context ?: return
        attachment ?: return
        val list: LinearLayout = view?.findViewById<LinearLayout>(ResourceIds.attachmentList) ?: return
        val attachmentView = AttachmentViewView(context, attachment)
        attachmentView.setOnOpenAttachmentListener(this)
        list.addView(attachmentView)
    }

    /**
     * A null category still adds a chip; showCategories does this when the entry has no
     * categories.
     */
    fun addCategoryChip(category: StoredCategory?) {
        val chip = CategoryChipView(requireActivity())
        chip.setCategory(category, false)
        view?.findViewById<FlexboxLayout>(ResourceIds.viewCategories)?.addView(chip)
    }

    /**
     * A null image hides the image area and its header; a non-null image shows both and appends a
     * view, so the area stays visible once one image exists.
     */
    fun addImageView(image: ImageRecord?) {
        context ?: return
        if (image != null) {
            view?.findViewById<FlexboxLayout>(ResourceIds.viewImages)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(ResourceIds.imageHeader)?.visibility = View.VISIBLE
            val imageView = ImageElementViewView(context!!, image.id)
            view?.findViewById<FlexboxLayout>(ResourceIds.viewImages)?.addView(imageView)
        } else {
            view?.findViewById<FlexboxLayout>(ResourceIds.viewImages)?.visibility = View.GONE
            view?.findViewById<TextView>(ResourceIds.imageHeader)?.visibility = View.GONE
        }
    }

    fun showAttachments(entry: PasswordEntry?) {
        view?.findViewById<LinearLayout>(ResourceIds.attachmentList)?.removeAllViews()
        val attachments = entry?.attachments?.items
        if (attachments != null) {
            for (attachment in attachments) {
                addAttachmentView(attachment)
            }
        }
        val title = view?.findViewById<TextView>(ResourceIds.attachmentsHeader)
        // (childCount ?: 0) > 0 is evaluated, so the header shows only if at least one view was
        // actually added; with no list container the count is 0 and the header is hidden.
        title?.visibility = if (view?.findViewById<LinearLayout>(ResourceIds.attachmentList)?.childCount ?: 0 > 0) View.VISIBLE else View.GONE
    }

    fun showCategories(entry: PasswordEntry?) {
        // With the setting off nothing changes here; onViewCreated has already hidden the category
        // area.
        if (AppSettings.getShowCategories(activity)) {
            view?.findViewById<FlexboxLayout>(ResourceIds.viewCategories)?.removeAllViews()
            // The chips come from entry.history; a null entry, a null history or a count of 0 all
            // produce a single null chip.
            if (entry != null && entry.history != null && entry.history!!.getCount() > 0) {
                for (c in entry.history!!.items) {
                    addCategoryChip(c)
                }
            } else {
                addCategoryChip(null)
            }
        }
    }

    fun showImages(entry: PasswordEntry?) {
        view?.findViewById<FlexboxLayout>(ResourceIds.viewImages)?.removeAllViews()
        val images: ImageStore? = entry?.images
        // A null store or a count of 0 leads to addImageView(null), which hides the image section.
        if (images != null && images.count() > 0) {
            for (image in images.items) {
                addImageView(image)
            }
        } else {
            addImageView(null)
        }
    }

    /**
     * A null attachment, filename or context returns before any dialog is shown; the path is built
     * the same way as in ExportDialogListener and SaveAttachmentTask.
     */
    override fun openAttachment(attachment: Attachment?) {
        attachment ?: return
        val filename = attachment.filename ?: return
        val context = context ?: return
        progressDialog = ProgressDialog.show(context, "", resources.getString(R.string.Export_In_Progress))
        val path: String = AppSettings.getExternalFilesDir(context) + "/" + filename
        val t = OpenExportTask(path, context, filename, attachment, this)
        Thread(t).start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val context = context
        // Request code 1 with null data, such as a cancelled picker, matches none of the branches
        // and goes to super.
        if (context != null && requestCode == 1 && data != null) {
            val attachment = pendingAttachment
            if (attachment != null) {
                val uri = data.data
                progressDialog = ProgressDialog.show(context, "", resources.getString(R.string.Export_In_Progress))
                // The URI may be null here; SaveAttachmentTask passes it on unchanged to
                // BackupStorage.copyToDocument.
                Thread(SaveAttachmentTask(attachment, uri, this, data, context)).start()
            }
        } else if (requestCode == 2 && context != null) {
            // Returning from the share chooser starts a thread that deletes the temporary files
            // after 10 seconds.
            val thread = DelayedCleanupTask(context)
            Thread(thread).start()
        } else if (requestCode == 3 && context != null) {
            val thread = DelayedViewerCleanupTask(context)
            Thread(thread).start()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (adapter == null) {
            adapter = ContentElementAdapter()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_password_entry_view_data, container, false)
        return view
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so it is detached from the old RecyclerView before the
        // view is destroyed.
        view?.findViewById<RecyclerView>(ResourceIds.list)?.adapter = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (AppSettings.getShowCategories(activity)) {
            (requireView().findViewById(ResourceIds.viewCategories) as? FlexboxLayout)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(ResourceIds.categoryHeader)?.visibility = View.VISIBLE
        } else {
            (requireView().findViewById(ResourceIds.viewCategories) as? FlexboxLayout)?.visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.categoryHeader)?.visibility = View.GONE
        }

        (requireView().findViewById(ResourceIds.list) as? RecyclerView)?.setHasFixedSize(false)
        (requireView().findViewById(ResourceIds.list) as? RecyclerView)?.isNestedScrollingEnabled = false
        (requireView().findViewById(ResourceIds.list) as? RecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        (requireView().findViewById(ResourceIds.list) as? RecyclerView)?.adapter = adapter

        // With no current entry, every section keeps the state set by the layout and the
        // visibility code above.
        val entry = App.getInstance().currentEntry
        if (entry != null) {
            showCategories(entry)
            showImages(entry)
            // Content elements are shown through the RecyclerView adapter, not added as views
            // directly.
            adapter?.setContentSource(entry.elements)
            showAttachments(entry)
        }
    }

    override fun showExportShareDialog(attachment: Attachment?) {
        // This order fixes the meaning of which in ExportDialogListener: 0 exports to a document
        // and 1 shares.
        val items = arrayOfNulls<CharSequence?>(2)
        items[0] = getString(R.string.Export_Menu)
        items[1] = getString(R.string.Share_Menu)

        val context = context
        if (context != null && attachment != null) {
            // An attachment without a filename gets no dialog, since every export path needs a
            // file name.
            val filename = attachment.filename ?: return
            val builder = AlertDialog.Builder(context)
            val listener = ExportDialogListener(
                    filename,
                    context,
                    this,
                    attachment,
                    items
            )
            builder.setItems(items, listener)
            builder.show()
        }
    }
}
