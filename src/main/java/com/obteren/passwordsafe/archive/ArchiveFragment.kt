/*
 * Shows archived password entries in a RecyclerView. It loads them off the main thread from the
 * app's entry list and reloads them whenever the app's change stream reports a matching change.
 * The adapter is built once in onCreate and survives view recreation. Each resume triggers a load,
 * and the change subscription lives from onViewCreated to onDestroyView. Adapter callbacks open,
 * delete or unarchive an entry; delete and unarchive hand the work to DatabaseTasks and keep the
 * returned progress dialog so it can be dismissed later.
 */
package com.obteren.passwordsafe.archive

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.passwordentry.PasswordEntryAddEditActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.App
import unnamed.ArchiveEventListener
import unnamed.ArchiveListAdapter
import unnamed.DatabaseHelper
import unnamed.DatabaseTasks
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import unnamed.PasswordEntry
import unnamed.ResourceIds

class ArchiveFragment : Fragment(), ArchiveEventListener {

    /**
     * Created once and reattached to each new RecyclerView; its listener is cleared in onDestroy.
     */
    private var adapter: ArchiveListAdapter? = null
    private var loadSubscription: Disposable? = null
    private var dataChangeSubscription: Disposable? = null
    /**
     * Holds the dialog from the latest delete or unarchive; each new request dismisses the
     * previous one first.
     */
    private var progressDialog: ProgressDialog? = null

    private fun checkEmptyViewState() {
        // A null adapter counts as 0 items, so the empty text is shown.
        if ((adapter?.itemCount ?: 0) > 0) {
            requireView().findViewById<TextView>(ResourceIds.empty).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ResourceIds.empty).visibility = View.VISIBLE
        }
    }

    private fun loadArchiveList() {
        // Disposing the previous load first means that when a resume and a change event overlap,
        // only the latest load updates the adapter.
        loadSubscription?.dispose()
        // The empty text is hidden and the spinner is shown while loading; the subscriber hides
        // the spinner and re-evaluates the empty text once results arrive.
        requireView().findViewById<TextView>(ResourceIds.empty).visibility = View.GONE
        requireView().findViewById<ProgressBar>(ResourceIds.progressIndicator).visibility = View.VISIBLE
        loadSubscription = Observable.fromCallable {
            val entrySource = App.getInstance().entryList
            val unsortedList = entrySource?.getSortedEntries(PasswordEntry.comparatorFor(0))
            // This keeps only archived entries, sorted by name; a null entry source yields
            // an empty list.
            val sortedList = unsortedList?.filterTo(ArrayList<PasswordEntry>()) { l -> l.archived }
            sortedList ?: arrayListOf<PasswordEntry>()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { archiveList ->
                if (isAdded) {
                    requireView().findViewById<ProgressBar>(ResourceIds.progressIndicator).visibility = View.GONE
                    adapter?.updateItems(archiveList)
                    checkEmptyViewState()
                }
            }
    }

    private fun disposeDataChangeListener() {
        dataChangeSubscription?.dispose()
        dataChangeSubscription = null
    }

    @SuppressLint("CheckResult")
    private fun initDataChangeListener() {
        // Disposing first keeps a single subscription when the view is created again.
        disposeDataChangeListener()
        // The Disposable is captured through the fourth (onSubscribe) callback so it can be
        // disposed later; errors and completion are ignored.
        App.getInstance().getChanges()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ u ->
                    //reload the list for change events of type 0 with operation 3, 4 or 2
                    if (u.second == 0) {
                        // For a pair (3, 0) the list reloads, while (3, 1) or (1, 0) is ignored.
                        if (u.first == 3 || u.first == 4
                                || u.first == 2) {
                            loadArchiveList()
                        }
                    }
                }, { }, { }, { dataChangeSubscription = it })

    }

    override fun onDeleteEntry(entryId: Int) {
        // Dismissing first keeps at most one progress dialog on screen.
        progressDialog?.dismiss()
        progressDialog = DatabaseTasks.deleteEntryById(entryId, activity, DatabaseHelper.getInstance(context))
    }

    override fun openEntryEditor(entry: PasswordEntry) {
        val i = Intent(context, PasswordEntryAddEditActivity::class.java)
        i.putExtra("entry_id", entry.entryId)
        i.putExtra("edit", false)
        startActivity(i)
    }

    override fun onUnarchiveEntry(entry: PasswordEntry) {
        progressDialog?.dismiss()
        progressDialog = DatabaseTasks.unarchiveEntry(entry, activity, DatabaseHelper.getInstance(context))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setBackgroundDrawable(null)
        // The null check means a second onCreate on the same instance keeps the existing adapter
        // and its items.
        if (adapter == null) {
            adapter = ArchiveListAdapter(ArrayList())
            adapter?.listener = this
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_archive, container, false)
        // A recreated view shows the adapter's last loaded items until the next reload finishes.
        v?.findViewById<RecyclerView>(ResourceIds.list)?.setHasFixedSize(true)
        v?.findViewById<RecyclerView>(ResourceIds.list)?.layoutManager = LinearLayoutManager(context)
        v?.findViewById<RecyclerView>(ResourceIds.list)?.adapter = adapter
        return v
    }

    override fun onDestroy() {
        loadSubscription?.dispose()
        loadSubscription = null
        progressDialog?.dismiss()
        // Clearing the listener stops the adapter from calling back into a destroyed fragment.
        adapter?.listener = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        disposeDataChangeListener()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made while another screen, such as the entry
        // editor, was in front.
        loadArchiveList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The change listener starts only once the view exists, because loadArchiveList calls
        // requireView.
        initDataChangeListener()
    }

}
