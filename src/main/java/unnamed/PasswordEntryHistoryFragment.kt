/*
 * Shows the password history of the current entry as a list of headed groups, but only when
 * PremiumStatus.check() is true. loadHistory reads a PasswordHistoryStore on an RxJava io thread.
 * Back on the main thread, it keeps only the groups whose category is handled as a password field.
 * It flattens their non-empty values into DateEntry rows for HistoryPresenter and into Header
 * items for HistoryAdapter. onViewCreated creates the presenter before the first load, and
 * loadTask is disposed on reload and in onDestroyView so a stale result is not applied.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import unnamed.ResourceIds as ViewIds
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obteren.passwordsafe.huawei.R

class PasswordEntryHistoryFragment : Fragment(), HistoryFragmentCallbacks {
    /**
     * Created once in onViewCreated and reused if the view is recreated. Until then, calls through
     * it are skipped by the safe calls.
     */
    private var presenter: HistoryPresenter? = null
    /**
     * Built on the first result that arrives once a presenter exists, then reused. onViewCreated
     * reattaches it to the list.
     */
    private var historyAdapter: HistoryAdapter? = null
    private var progressDialog: ProgressDialog? = null
    private var confirmDialog: AlertDialog? = null
    /**
     * Handle of the running load. Disposing it stops the result from being delivered to the
     * main-thread block.
     */
    private var loadTask: Disposable? = null

    fun loadHistory() {
        // Cancels any earlier load, so only the newest result reaches the subscriber.
        loadTask?.dispose()
        loadTask = Observable.fromCallable {
            if (AppSettings.isUnsupported()) {
                DebugLog.log(
                    activity,
                    "PasswordEntry_View_Fragment, doInBackground, entryID: ${App.getInstance().currentEntry?.entryId}, passwordList = ${App.getInstance().entryList}"
                )
            }
            // Returned even when there is no current entry or loading fails, so the subscriber
            // still runs, hides the progress bar and updates the empty state.
            val history = PasswordHistoryStore()
            val entry = App.getInstance().currentEntry
            if (entry != null) {
                try {
                    // requireContext throws if the fragment has been detached by the time this
                    // runs. That error and any load error are caught, and the store is returned
                    // anyway.
                    history.loadHistory(entry.entryId, requireContext(), DatabaseHelper.getInstance(context))
                } catch (e: Exception) {
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(activity, Log.getStackTraceString(e))
                    }
                }
            }
            history
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { result ->
                if (!isAdded) {
                    // Once the fragment is no longer added, the view and resources below cannot be
                    // used, so the result is dropped.
                    return@subscribe
                }
                try {
                    val items = ArrayList<HistoryAdapter.Header>()
                    val entries = ArrayList<DateEntry>()
                    val entry = App.getInstance().currentEntry
                    val elementList = entry?.elements
                    val categoryManager = App.getInstance().catalog
                    if (elementList != null && categoryManager != null) {
                        // n counts the rows added before each header, so a Header's first argument
                        // is the index in entries where its group starts. For example, with groups
                        // of 2 and 3 non-empty values, the headers get 0 and 2.
                        var n = 0
                        // Set to true only for the first header actually added, because skipped
                        // groups never touch it.
                        var firstGroup = true
                        for (group in result.getGroupedEntries().filterNotNull()) {
                            val passwordEntry = group.firstOrNull()
                            // The element and category come from the group's first item only. A
                            // group with no first item, no matching element or no category is
                            // skipped.
                            val element = passwordEntry?.let { elementList.findByOrder(it.elementValueId) }
                            val category = element?.let { categoryManager.findById(it.elementId) }
                            // Groups whose category is not a password field add no header and do
                            // not advance n.
                            if (category != null && category.isHandleAsPasswordField) {
                                items.add(HistoryAdapter.Header(n, category.name, firstGroup))
                                firstGroup = false
                                for (entry in group.filterNotNull()) {
                                    // Empty values are skipped and not counted in n, so a header
                                    // whose values are all empty is followed by no rows.
                                    if (entry.value != "") {
                                        val dateEntry = DateEntry()
                                        dateEntry.kind = entry.historyId
                                        dateEntry.label = entry.value
                                        dateEntry.calendar = entry.timestamp
                                        entries.add(dateEntry)
                                        n++
                                    }
                                }
                            }
                        }
                    }
                    // Rows go to the presenter and headers go to the adapter, which is built
                    // around the same presenter.
                    presenter?.showEntries(entries)
                    if (historyAdapter == null && presenter != null) {
                        // The elvis throw only satisfies the type, since the line above has
                        // already checked presenter.
                        historyAdapter = HistoryAdapter(presenter ?: throw NullPointerException(), R.layout.item_history_list_header)
                    }
                    historyAdapter?.setItems(items.toTypedArray())
                    historyAdapter?.notifyDataSetChanged()
                    // Reassigned on every result because the view may have been recreated since
                    // the adapter was last attached.
                    view?.findViewById<RecyclerView>(ViewIds.list)?.adapter = historyAdapter
                    view?.findViewById<ProgressBar>(ViewIds.progressIndicator)?.visibility = View.GONE
                    updateEmptyState()
                } catch (e2: Exception) {
                    if (AppSettings.isUnsupported()) {
                        DebugLog.log(activity, Log.getStackTraceString(e2))
                    }
                }
            }
    }

    private fun updateEmptyState() {
        // itemCount comes from the adapter. With no adapter it is null rather than 0, so the else
        // branch runs and the toggle is shown.
        if (historyAdapter?.itemCount == 0) {
            view?.findViewById<TextView>(ViewIds.emptyView)?.visibility = View.VISIBLE
            view?.findViewById<ToggleButton>(ViewIds.toggleHistoryVisibility)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(ViewIds.emptyView)?.visibility = View.GONE
            view?.findViewById<ToggleButton>(ViewIds.toggleHistoryVisibility)?.visibility = View.VISIBLE
        }
    }

    fun applyHistoryVisibility(show: Boolean) {
        // Called from onViewCreated for the initial state and from the toggle's listener
        // afterwards.
        presenter?.setHistoryVisible(show)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_password_entry_view_history, container, false)

    override fun onDestroy() {
        // Dialogs are dismissed here rather than in onDestroyView, so they survive a view-only
        // teardown.
        confirmDialog?.dismiss()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Disposed first so a pending result cannot reach a view that is being torn down.
        loadTask?.dispose()
        // Detaches the adapter from the RecyclerView. The adapter stays in the field for the next
        // view.
        requireView().findViewById<RecyclerView>(ViewIds.list)?.adapter = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps an existing presenter, so state held by it is not lost when the view is recreated.
        presenter = presenter ?: HistoryPresenter(this)
        // The toggle shows the inverse of the hide-password setting, and the same value goes
        // straight to the presenter. The listener is attached only at the end, so this assignment
        // does not trigger it.
        requireView().findViewById<ToggleButton>(ViewIds.toggleHistoryVisibility)?.isChecked = !AppSettings.getHidePassword(context)
        applyHistoryVisibility(!AppSettings.getHidePassword(context))
        requireView().findViewById<RecyclerView>(ViewIds.list)?.setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(ViewIds.list)?.isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(ViewIds.list)?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.list)?.adapter = historyAdapter
        if (PremiumStatus.check()) {
            // The spinner stays visible until loadHistory's subscriber hides it.
            requireView().findViewById<ProgressBar>(ViewIds.progressIndicator)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.noProView)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(ViewIds.list)?.visibility = View.VISIBLE
            requireView().findViewById<ToggleButton>(ViewIds.toggleHistoryVisibility)?.visibility = View.VISIBLE
            loadHistory()
        } else {
            // Without premium no load runs, so every list-related view is hidden and only the
            // no-pro view remains.
            requireView().findViewById<LinearLayout>(ViewIds.noProView)?.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(ViewIds.list)?.visibility = View.GONE
            requireView().findViewById<ProgressBar>(ViewIds.progressIndicator)?.visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.emptyView)?.visibility = View.GONE
            requireView().findViewById<ToggleButton>(ViewIds.toggleHistoryVisibility)?.visibility = View.GONE
        }
        // Attached after the initial state is set, so later user changes are forwarded to the
        // presenter.
        requireView().findViewById<ToggleButton>(ViewIds.toggleHistoryVisibility)?.setOnCheckedChangeListener { _, checked -> applyHistoryVisibility(checked) }
    }

    override fun confirmDelete(id: Int) {
        // The id is passed unchanged to DatabaseTasks.deleteHistoryEntry once the user confirms.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.ConfirmDeletionHeader))
        builder.setMessage(resources.getString(R.string.ConfirmDeletionHistoryEntryMessage))
        builder.setCancelable(true)
        // Dismisses any earlier progress dialog and keeps the new one so onDestroy can dismiss it.
        builder.setPositiveButton(resources.getString(R.string.DELETE)) { _, _ ->
            progressDialog?.dismiss()
            // The list reloads from the delete's change event (2, 3, id), once the row is gone.
            progressDialog = DatabaseTasks.deleteHistoryEntry(id, activity, DatabaseHelper.getInstance(context))
        }
        builder.setNegativeButton(resources.getString(R.string.CANCEL)) { _, _ -> }
        // Kept in a field so onDestroy can dismiss it if the fragment goes away while it is open.
        confirmDialog = builder.create()
        confirmDialog?.show()
    }
}
