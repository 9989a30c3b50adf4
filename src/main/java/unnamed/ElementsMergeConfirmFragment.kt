/*
 * Shows a confirmation screen for merging two or more selected elements into one target chosen in
 * a spinner. The spinner lists the elements passed through setSelectedElements, and each selection
 * change rebuilds an HTML summary in a text view. The floating button opens a dialog. Its positive
 * button runs the merge on a background thread inside one database transaction: each source's
 * content rows are moved to the target, and the source is deleted. The merge commits only if the
 * target's final content count equals the total counted beforehand. The list and spinner position
 * are kept in the saved-instance bundle, and the result is posted back to the UI thread.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import io.reactivex.disposables.Disposable
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.adapter.data.ElementsItemData
import com.obteren.passwordsafe.huawei.R

class ElementsMergeConfirmFragment : Fragment(), AdapterView.OnItemSelectedListener {

    /**
     * Elements to merge, set by setSelectedElements or restored from the saved bundle; the spinner
     * position indexes into this list, so its order must match the adapter's items.
     */
    private var selectedElements: ArrayList<ElementsItemData>? = null
    private var adapter: ElementsMergeSpinnerAdapter? = null
    private var progressDialog: ProgressDialog? = null
    private var pendingJob: Disposable? = null

    /**
     * Returns null when fewer than two elements are set. Example with A, B, C and the spinner on
     * index 1: elementStr is "A, B & C", targetStr is "B", remainingElementsStr is "A & C".
     */
    private val buildSummary: Spanned?
        get() {
            val s = selectedElements
            if (s == null || s.count() <= 1) {
                return null
            }

            // Joins all titles but the last with commas, then appends the last after "&"; two
            // elements [A, B] give "A & B".
            val elementStr = "${s.map { elem -> elem.title }.subList(0, s.count() - 1).joinToString(", ")} & ${s.last().title}"

            val spinner = (requireView().findViewById(R.id.targetElementSpinner) as Spinner)
            // getOrNull yields null for an out-of-range position, such as the spinner's
            // no-selection value; then no item is excluded below and targetStr is null.
            val targetElement = s.getOrNull(spinner.selectedItemPosition)
            val targetStr = targetElement?.title

            // Sources here are found by equality with the target item, while the merge itself
            // filters by id.
            val sourceElements = ArrayList<ElementsItemData>()
            s.forEach { item ->
                if (item != targetElement) {
                    sourceElements.add(item)
                }
            }

            val remainingElementsStr = if (sourceElements.count() > 1) {
                "${sourceElements.map { elem -> elem.title }.subList(0, sourceElements.count() - 1).joinToString(", ")} & ${sourceElements.last().title}"
            } else {
                sourceElements.first().title
            }

            // The three strings fill the resource's format arguments, and the result is parsed as
            // compact-mode HTML, so markup in the resource is rendered.
            return HtmlCompat.fromHtml(getString(R.string.elements_merge_summary, elementStr, targetStr, remainingElementsStr), HtmlCompat.FROM_HTML_MODE_COMPACT)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created once and kept when the view is recreated.
        if (adapter == null) {
            adapter = ElementsMergeSpinnerAdapter(requireContext(), R.layout.item_elements_merge_spinner)
        }

        val spinner = (view.findViewById(R.id.targetElementSpinner) as Spinner?)
        spinner?.adapter = adapter
        spinner?.setSelection(0)
        spinner?.onItemSelectedListener = this

        // The list is restored into the adapter before the saved position is applied, so
        // setSelection below has items to select.
        if (savedInstanceState != null) {
            val selectedElements = savedInstanceState.getParcelableArrayList<ElementsItemData>(SAVED_ELEMENTS_TO_MERGE)
            if (selectedElements != null) {
                setSelectedElements(selectedElements)
            }
        }

        if (savedInstanceState != null) {
            val selectedSpinnerPosition = savedInstanceState.getInt(SAVED_SELECTED_TARGET, 0)
            spinner?.setSelection(selectedSpinnerPosition)
        }

        val fab = (view.findViewById(R.id.fab) as FloatingActionButton?)
        fab?.setOnClickListener {
            // The dialog builder needs a context; a detached fragment ignores the tap.
            if (getContext() == null) {
                return@setOnClickListener
            }

            val alertDialogBuilder = AlertDialog.Builder(getContext()!!)

            alertDialogBuilder.setTitle(resources.getString(R.string.elements_confirm_merge))

            alertDialogBuilder.setMessage(buildSummary)
            alertDialogBuilder.setCancelable(true)
            alertDialogBuilder.setPositiveButton(resources.getString(R.string.menu_merge),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, ii: Int) {
                            // Closes any wait dialog left from an earlier merge before a new one
                            // is stored in progressDialog.
                            progressDialog?.dismiss()


                            // A merge needs a target plus at least one source; the position is
                            // read again here because the user may have changed it after the
                            // summary was built.
                            if ((selectedElements?.size ?: 0) >= 2) {
                                val selectedTarget = (requireView().findViewById(R.id.targetElementSpinner) as Spinner).selectedItemPosition
                                if (selectedTarget >= 0) {
                                    val waitDialog = ProgressDialog.show(activity, "", activity?.getString(R.string.Please_Wait))
                                    progressDialog = waitDialog

                                    val runnable = object : Runnable {
                                        override fun run() {
                                            var success = false

                                            // All updates and deletes share one transaction;
                                            // endTransaction in finally rolls back unless
                                            // setTransactionSuccessful was reached.
                                            val dbHelper = DatabaseHelper.getInstance(activity?.applicationContext)
                                            dbHelper.database?.beginTransaction()
                                            try {
                                                val targetElem = selectedElements?.getOrNull(selectedTarget)
                                                if (targetElem != null) {

                                                    // Count the contents of the target and all source elements
                                                    val elementsBefore = App.getInstance().catalog?.findById(targetElem.id)?.getContentCount(dbHelper)
                                                            ?: 0

                                                    // contentsBefore starts at the target's own count
                                                    // and adds each source's count before its rows move;
                                                    // a target with 3 and sources with 2 and 4 give 9.
                                                    var contentsBefore = elementsBefore
                                                    // Filtering by id means an entry sharing the
                                                    // target's id is never re-pointed or deleted.
                                                    val sourceElements = selectedElements?.filter { elem -> elem.id != targetElem.id }
                                                    sourceElements?.forEach { elem ->
                                                        contentsBefore += App.getInstance().catalog?.findById(elem.id)?.getContentCount(dbHelper)
                                                                ?: 0
                                                        val values = ContentValues()
                                                        values.put("ElementID", targetElem.id)
                                                        // Moves every PwEntryElementContent row of this
                                                        // source to the target's ElementID before the source
                                                        // element itself is deleted.
                                                        dbHelper.database?.update("PwEntryElementContent",
                                                                values,
                                                                "ElementID=?", arrayOf(elem.id.toString()))

                                                        App.getInstance().catalog?.findById(elem.id)?.delete(dbHelper, context)
                                                    }

                                                    // Count afterwards if count of elements is correct
                                                    val elementsAfter = App.getInstance().catalog?.findById(targetElem.id)?.getContentCount(dbHelper)
                                                            ?: 0

                                                    // If the counts differ, for example 9 expected but 8
                                                    // found, the transaction is left unmarked and rolled
                                                    // back, and success stays false.
                                                    if (elementsAfter == contentsBefore) {
                                                        dbHelper.database?.setTransactionSuccessful()
                                                        success = true

                                                        // Only a committed merge reaches the
                                                        // in-memory catalog and entries.
                                                        App.getInstance().catalog?.load(context, dbHelper)
                                                        App.getInstance().entryList?.loadEntries(context, dbHelper)

                                                        // Notify change
                                                        App.getInstance().notifyChange(7, 5, null)
                                                    }
                                                }

                                            } catch (e: Exception) {
                                                // An exception also leaves the transaction unmarked,
                                                // so endTransaction discards partial changes and the
                                                // error snackbar follows.
                                                success = false
                                            } finally {
                                                dbHelper.database?.endTransaction()
                                            }

                                            // The wait dialog is closed whether or not the merge
                                            // succeeded.
                                            waitDialog.dismiss()

                                            // Show result
                                            activity?.runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    // The UI-thread runnable reads success only after
                                                    // the worker has finished setting it.
                                                    if (success) {
                                                        // Close activity
                                                        activity?.finish()
                                                    } else {
                                                        // Show error message
                                                        activity?.let { showMessageSnackbar(it, this@ElementsMergeConfirmFragment.view?.findViewById(R.id.coordinatorLayout) as CoordinatorLayout?, getString(R.string.elements_merge_error)) }
                                                    }
                                                }

                                            })
                                        }

                                    }

                                    // The database work runs on a plain thread off the UI thread;
                                    // no reference to it is kept.
                                    val t = Thread(runnable)
                                    t.start()
                                }
                            }
                        }
                    })

            // Cancel uses the shared no-op listener, and the dialog then closes by itself.
            alertDialogBuilder.setNegativeButton(resources.getString(R.string.CANCEL), EmptyClickListener)

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_elements_confirm_merge, container, false)
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val hostActivity = activity
        // Clears the host activity's window background drawable.
        hostActivity?.window?.setBackgroundDrawable(null)
    }

    override fun onDestroy() {
        // Releases pendingJob if set and dismisses progressDialog so it does not outlive the
        // fragment.
        pendingJob?.dispose()
        pendingJob = null
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Refills the adapter on resume and refreshes the summary, which reads the spinner from
        // the already-created view.
        if (selectedElements != null) {
            adapter?.setItems(selectedElements!!)
        }
        updateSummary()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both values go under the companion keys read back in onViewCreated; position 0 is stored
        // when no view exists.
        outState.putParcelableArrayList(SAVED_ELEMENTS_TO_MERGE, selectedElements)

        val spinner = (view?.findViewById(R.id.targetElementSpinner) as Spinner?)
        outState.putInt(SAVED_SELECTED_TARGET, spinner?.selectedItemPosition ?: 0)
    }

    /**
     * Each spinner change rebuilds the summary so it names the newly chosen target.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        updateSummary()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * If called before onViewCreated, adapter is still null, so only the field is set and onResume
     * fills the adapter later.
     */
    fun setSelectedElements(elementsToMerge: ArrayList<ElementsItemData>) {
        this.selectedElements = elementsToMerge
        adapter?.setItems(elementsToMerge)
    }

    /**
     * A null summary, from fewer than two elements, leaves the previous text in place.
     */
    private fun updateSummary() {
        val summary = buildSummary
        if (summary != null) {
            (view?.findViewById(R.id.summaryText) as TextView?)?.text = summary
        }
    }

    companion object {
        private const val SAVED_SELECTED_TARGET = "SELECTED_TARGET"
        private const val SAVED_ELEMENTS_TO_MERGE = "ELEMENTS_TO_MERGE"
    }
}
