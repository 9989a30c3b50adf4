/*
 * Shows notes in a two-column staggered grid and switches between the list, an empty view and a
 * loading indicator. On the first resume of each view, the fragment fills the adapter with a fixed
 * set of items and attaches it. loadNotes fetches notes from CategoryRepository on an IO thread
 * and hands them to the adapter on the main thread. Loading state is set when a subscription
 * starts and cleared on a result or an error. updateLoadingView and checkEmptyViewState then
 * decide which views are visible. Each new load and each teardown disposes the previous
 * subscription.
 */
package unnamed

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.obteren.passwordsafe.huawei.R

import kotlinx.android.synthetic.main.fragment_notes_data.*

class NotesFragment : Fragment() {

    // Kept as a field, so the same adapter instance outlives view recreation and is attached again
    // to each new list.
    private val adapter = NotesAdapter()
    // Holds the running load so that a new call or a teardown can dispose it.
    private var loadSubscription: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_notes_data, container, false)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs once per view: onDestroyView clears the adapter, so a recreated view is set up
        // again here.
        if (notesList.adapter == null) {
            val items = ArrayList<NoteItem>().apply {
                add(NoteItem(0, "titel", "subtitel"))
                add(NoteItem(0, "titel", "subtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitel"))
                add(NoteItem(0, "titel", "subtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitel"))
                add(NoteItem(0, "titel", "subtitel"))
                add(NoteItem(0, "titel", "subtitel"))
                add(NoteItem(0, "", "subtitel"))
                add(NoteItem(0, "titel", ""))
                add(NoteItem(0, "titel", "subtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitelsubtitel"))
                add(NoteItem(0, "titel", "subtitel"))
            }

            adapter.updateItems(items)
            setupRecyclerView()
        }
    }

    private fun setupRecyclerView() {
        if (notesList.adapter == null) {
            // Two vertical columns in which each item keeps its own height.
            notesList.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            notesList.adapter = adapter
        }

        checkEmptyViewState()
    }

    fun loadNotes(reason: String?) {
        // Disposing first means only the latest load delivers results.
        loadSubscription?.dispose()
        // A null context means the fragment is not attached, and then no load starts.
        context?.let { context ->
            loadSubscription = CategoryRepository.getNotes(context, reason ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    adapter.updateItems(items)
                    // Passing false also reruns checkEmptyViewState, so the empty view follows the
                    // new item count.
                    updateLoadingView(false)
                }, {
                    // error
                    updateLoadingView(false)
                }, {
                   javaClass.simpleName
                }, {
                    // This fourth callback runs when the subscription starts, so the loading view
                    // appears before any data arrives.
                    javaClass.simpleName
                    updateLoadingView(true)
                })
        }
    }

    private fun checkEmptyViewState() {
        // An unattached adapter counts as zero items and shows the empty state.
        if ((notesList.adapter?.itemCount ?: 0) > 0) {
            notesInfoScrollView.visibility = View.GONE
            notesList.visibility = View.VISIBLE
        } else {
            notesList.visibility = View.GONE
            notesEmptyView.visibility = View.VISIBLE
            notesInfoScrollView.visibility = View.VISIBLE
            notesLoadingIndicator.visibility = View.GONE
        }
    }

    // With true over a non-empty list, it only hides the info area and freezes the list. With
    // false, it also restores the list or empty view.
    fun updateLoadingView(isLoadingData: Boolean) { // handles state changes
        // show the loading indicator while an empty list is loading
        if (notesList.adapter != null && notesList.adapter!!.itemCount == 0 && isLoadingData) {
            notesInfoScrollView.visibility = View.VISIBLE
            notesLoadingIndicator.visibility = View.VISIBLE
            notesEmptyView.visibility = View.GONE
        } else {
            notesInfoScrollView.visibility = View.GONE
        }

        // freeze the recycler view while loading
        notesList.isLayoutFrozen = isLoadingData

        // Visibility of the list and empty view is recomputed only after loading ends.
        if (!isLoadingData) {
            checkEmptyViewState()
        }
    }

    override fun onDestroyView() {
        // Detaching here makes the next onResume see no adapter and rebuild the list.
        notesList?.adapter = null
        loadSubscription?.dispose()
        super.onDestroyView()
    }

    override fun onDestroy() {
        loadSubscription?.dispose()
        // Nulled after disposing, so the fragment keeps no reference to a finished subscription.
        loadSubscription = null
        super.onDestroy()
    }
}
