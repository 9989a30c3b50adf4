package unnamed

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.passwordentry.CropImageActivity
import com.obteren.passwordsafe.passwordentry.views.AttachmentEditView
import com.obteren.passwordsafe.ui.views.CategoryChipView
import com.obteren.passwordsafe.ui.views.ImageElementEditView
import com.obteren.passwordsafe.ui.views.NoImageChipView

/**
 * Creates or edits one entry: its title, its fields (ElementEditAdapter, drag to reorder), its
 * categories, images and attachments. The entry is App's current entry while this is shown;
 * saving stores it and tells the host through OnSaveClickListener.
 */
class PasswordEntryEditFragment : Fragment(), OnStartDragListener, PositionCallback, PasswordTarget {

    interface OnSaveClickListener {
        fun onSaveClicked(entryId: Int, isNew: Boolean)
    }

    companion object {
        private const val REQUEST_IMAGE = 41
        private const val REQUEST_ATTACHMENT = 42
        private const val REQUEST_CROP = 43

        fun newInstance(entryId: Int, categoryId: Int): PasswordEntryEditFragment {
            val fragment = PasswordEntryEditFragment()
            val args = Bundle()
            args.putInt("entry_id", entryId)
            args.putInt("category_id", categoryId)
            fragment.arguments = args
            return fragment
        }
    }

    var entryId: Int = -1
    private var categoryId: Int = -1
    private var entry: PasswordEntry? = null
    private val adapter = ElementEditAdapter(this, this)
    private var touchHelper: ItemTouchHelper? = null
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        entryId = arguments?.getInt("entry_id", -1) ?: -1
        categoryId = arguments?.getInt("category_id", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_password_entry_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = App.getInstance()
        // The entry being edited stays App's current entry across a recreated view.
        var current = app.currentEntry
        if (current == null || current.entryId != entryId) {
            current = if (entryId > -1) app.entryList?.findById(entryId) else null
            if (current == null) {
                entryId = -1
                current = newEntry()
            }
            app.setCurrentEntry(current)
        }
        entry = current

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.inflateMenu(R.menu.options_menu_save)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_done) save()
            true
        }
        view.findViewById<EditText>(R.id.editExtendedHeaderTitle).setText(current.getTitle())
        view.findViewById<android.widget.TextView>(R.id.editExtendedHeaderSubtitle).text =
            String.format(getString(R.string.PasswordEntry_Last_Updated), current.getUpdateTimeText())

        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        adapter.setSource(current.elements)
        touchHelper = ItemTouchHelper(ItemTouchCallback(adapter))
        touchHelper?.attachToRecyclerView(list)

        view.findViewById<Button>(R.id.addElement).setOnClickListener { addElement() }
        view.findViewById<Button>(R.id.btnAddCategory).setOnClickListener { addCategory() }
        view.findViewById<Button>(R.id.btnAddImage).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_IMAGE)
        }
        view.findViewById<Button>(R.id.addAttachment).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            startActivityForResult(intent, REQUEST_ATTACHMENT)
        }
        showCategories()
        showImages()
        showAttachments()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * A new entry gets one empty field for each element type marked to show on new entries, and
     * the category the list was filtered by.
     */
    private fun newEntry(): PasswordEntry {
        val created = PasswordEntry(-1, null, null, null, null, context, false, null)
        val catalog = App.getInstance().catalog
        if (catalog != null) {
            for (element in catalog.elements) {
                if (element.isShowOnNewEntry) {
                    val value = Account(-1, context, null)
                    value.elementId = element.id
                    value.order = created.elements.maxOrderId() + 1
                    created.elements.addElement(value)
                }
            }
        }
        if (categoryId > 0) {
            created.history.add(App.getInstance().categoryList?.findById(categoryId))
        }
        return created
    }

    /**
     * Adds an empty field of the first element type the entry lacks. Free users may use only the
     * first four element types, each once.
     */
    private fun addElement() {
        val current = entry ?: return
        val catalog = App.getInstance().catalog ?: return
        val offered = if (PremiumStatus.isPro()) catalog.elements else catalog.elements.take(4)
        val element = offered.firstOrNull { current.elements.findByElementId(it.id, false) == null }
            ?: if (PremiumStatus.isPro()) catalog.elements.firstOrNull() else null
        if (element == null) {
            Toasts.showMessage(this, view?.findViewById(R.id.entryEditContent), R.string.PasswordEntry_Cant_Create_Element_NonPro, true)
            return
        }
        val value = Account(-1, context, null)
        value.elementId = element.id
        value.order = current.elements.maxOrderId() + 1
        adapter.updateItem(value)
    }

    private fun addCategory() {
        val current = entry ?: return
        val categories = App.getInstance().categoryList?.categoriesCopy?.filter { !current.history.contains(it.id) } ?: return
        if (categories.isEmpty()) return
        AlertDialog.Builder(requireActivity())
            .setItems(categories.map { it.name }.toTypedArray()) { dialog, which ->
                current.history.add(categories[which])
                showCategories()
                dialog.dismiss()
            }
            .show()
    }

    private fun showCategories() {
        val current = entry ?: return
        val container = view?.findViewById<FlexboxLayout>(R.id.editCategories) ?: return
        container.removeAllViews()
        for (category in current.history.items) {
            val chip = CategoryChipView(requireContext())
            chip.setCategory(category, true)
            chip.setOnCategoryRemoveListener(object : CategoryChipView.CategoryRemoveListener {
                override fun onCategoryRemove(categoryId: Int) {
                    current.history.remove(categoryId)
                    showCategories()
                }
            })
            container.addView(chip)
        }
    }

    fun showImages() {
        val current = entry ?: return
        val container = view?.findViewById<FlexboxLayout>(R.id.editImages) ?: return
        container.removeAllViews()
        if (current.images.count() == 0) {
            container.addView(NoImageChipView(context))
        }
        for (image in current.images.items) {
            val imageView = ImageElementEditView(requireContext(), image.id)
            imageView.setOnEditImageClickedListener(object : ImageElementEditView.EditImageListener {
                override fun onEditImageClicked(imageID: Int) {
                    val intent = Intent(activity, CropImageActivity::class.java)
                    intent.putExtra("imageID", imageID)
                    startActivityForResult(intent, REQUEST_CROP)
                }
            })
            imageView.setOnImageRemovedListener(object : ImageElementEditView.ImageRemovedListener {
                override fun onImageRemoved() {
                    showImages()
                }
            })
            container.addView(imageView)
        }
    }

    private fun showAttachments() {
        val current = entry ?: return
        val container = view?.findViewById<LinearLayout>(R.id.attachmentList) ?: return
        container.removeAllViews()
        for (attachment in current.attachments.items) {
            val attachmentView = AttachmentEditView(requireContext(), attachment)
            attachmentView.setOnAttachmentRemovedListener(object : AttachmentEditView.OnAttachmentRemovedListener {
                override fun onAttachmentRemoved() {
                    showAttachments()
                }
            })
            container.addView(attachmentView)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_IMAGE -> data?.data?.let { uri ->
                val intent = Intent(activity, CropImageActivity::class.java)
                intent.putExtra("image", uri)
                startActivityForResult(intent, REQUEST_CROP)
            }
            REQUEST_CROP -> showImages()
            REQUEST_ATTACHMENT -> data?.data?.let { addAttachment(it) }
        }
    }

    private fun addAttachment(uri: Uri) {
        val current = entry ?: return
        val resolver = requireContext().contentResolver
        var name = uri.lastPathSegment ?: "attachment"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it }
        }
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // Each new attachment gets its own id below -1, so removing one leaves the others.
        val attachment = Attachment(minOf(0, current.attachments.items.minOfOrNull { it.attachmentId } ?: 0) - 1, name, resolver.getType(uri) ?: "application/octet-stream",
            System.currentTimeMillis(), current.entryId)
        attachment.data = bytes
        attachment.size = bytes.size.toLong()
        current.attachments.items.add(attachment)
        showAttachments()
    }

    /**
     * Opens the password generator for the field at this position.
     */
    override fun onPosition(position: Int) {
        PasswordGeneratorFragment.newInstance(position).show(childFragmentManager, "generator")
    }

    /**
     * Puts a generated password into the field at that position.
     */
    override fun onPasswordGenerated(entryElementId: Int?, password: String) {
        val value = entryElementId?.let { entry?.elements?.getElementAt(it) } ?: return
        value.value = password
        adapter.notifyDataSetChanged()
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper?.startDrag(viewHolder)
    }

    fun saveHeaderTitle() {
        val title = view?.findViewById<EditText>(R.id.editExtendedHeaderTitle)?.text?.toString() ?: return
        val current = entry ?: return
        if (current.getTitle() != title) current.setTitle(title)
    }

    /**
     * Stores the entry; a new one joins the session's list. Then the session hears of the change
     * and the callback learns whether the entry was new.
     */
    fun saveEntryThen(callback: (isNew: Boolean) -> Unit) {
        saveHeaderTitle()
        val current = entry ?: return
        val isNew = current.entryId <= -1
        progressDialog?.dismiss()
        progressDialog = DatabaseTasks.saveWithCallbacks(current, activity, {
            if (isNew) App.getInstance().entryList?.addEntry(current)
            entryId = current.entryId
            current.refreshDisplayName()
            App.getInstance().notifyChange(1, 0, current.entryId)
            callback(isNew)
        }, {
            Toasts.show(this, R.string.Export_Error)
        })
    }

    private fun save() {
        val current = entry ?: return
        saveHeaderTitle()
        if (!current.hasTitle()) {
            FieldHelper.markInvalid(view?.findViewById(R.id.editExtendedHeaderTitle), context)
            return
        }
        saveEntryThen { isNew ->
            (activity as? OnSaveClickListener)?.onSaveClicked(current.entryId, isNew)
        }
    }
}
