/*
 * Lists the catalog's elements with a content-count subtitle each, lets rows be dragged and, for
 * premium users, deleted after a confirmation dialog. Each onResume loads the catalog on an io
 * thread into ElementsItemData rows and hands them to the adapter on the main thread, switching
 * between progress, list and empty views. From onViewCreated until onDestroyView a subscription to
 * the app's change stream removes single rows by id without a reload. The two Disposable fields
 * let view teardown cancel the load and that subscription.
 */
package com.obteren.passwordsafe.elements

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.adapter.data.ElementsItemData
import com.obteren.passwordsafe.huawei.R
import androidx.appcompat.app.AlertDialog
import unnamed.App
import io.reactivex.functions.Consumer
import unnamed.DatabaseTasks
import unnamed.DatabaseHelper
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.ElementsListAdapter
import io.reactivex.schedulers.Schedulers
import unnamed.ItemTouchCallback
import androidx.recyclerview.widget.ItemTouchHelper
import io.reactivex.Observable
import unnamed.OnStartDragListener
import unnamed.PremiumStatus
import unnamed.ResourceIds
import java.util.concurrent.Callable

@Keep
class ElementsFragment : Fragment(), OnStartDragListener, ElementsListAdapter.OnElementDeleteListener {

    private var adapter: ElementsListAdapter? = null
    private var disposable: Disposable? = null
    /**
     * Subscription to the app's change stream, set through the onSubscribe callback rather than
     * the return value of subscribe.
     */
    private var dataChangeDisposable: Disposable? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Shows the empty view when the adapter reports zero items and hides it otherwise. A null
     * adapter also counts as non-zero here.
     */
    private fun checkEmptyViewState() {
        if (adapter?.itemCount == 0) {
            requireView().findViewById<TextView>(ResourceIds.empty).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(ResourceIds.empty).visibility = View.GONE
        }
    }

    private fun disposeDataChangeListener() {
        dataChangeDisposable?.dispose()
        dataChangeDisposable = null
    }

    @SuppressLint("CheckResult")
    private fun initDataChangeListener() {
        // Drops any earlier subscription first, so creating the view again does not stack
        // listeners that each remove rows.
        disposeDataChangeListener()
        App.getInstance().getChanges()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.second == 2 || it.second == 5) {
                    adapter?.removeElementById(it.third)
                    checkEmptyViewState()
                }
            }, IgnoreErrorConsumer, EmptyAction, Consumer { dataChangeDisposable = it })
    }

    private fun refreshElementList() {
        // Cancels a load still running, so an older result cannot overwrite a newer one in the
        // adapter.
        disposable?.dispose()

        // While loading only the progress indicator shows; whether the empty view appears is
        // decided after the result arrives.
        requireView().findViewById<ProgressBar>(ResourceIds.progressIndicator).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ResourceIds.empty).visibility = View.GONE
        requireView().findViewById<RecyclerView>(ResourceIds.elementList).visibility = View.GONE

        disposable = Observable
            .fromCallable(Callable<java.util.ArrayList<ElementsItemData>> {
                val data = java.util.ArrayList<ElementsItemData>()

                // Read once into a local because the fragment's context can be null; with no
                // context or no catalog the load yields an empty list.
                val context = context
                val db = DatabaseHelper.getInstance(context)

                val catalog = App.getInstance().catalog
                if (catalog != null && context != null) {
                    catalog.load(context, db)
                    for (element in catalog.elements) {
                        val itemData = ElementsItemData()
                        itemData.id = element.id
                        itemData.title = element.name
                        // The content count is passed as a string into the CategoriesList_Count
                        // format, so that resource needs a string placeholder or String.format
                        // throws.
                        itemData.subtitle = String.format(
                            context.resources.getString(R.string.CategoriesList_Count),
                            element.getContentCount(db).toString()
                        )
                        data.add(itemData)
                    }
                }
                data
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<java.util.ArrayList<ElementsItemData>> { result ->
                if (!isAdded) return@Consumer

                adapter?.setElements(result)

                requireView().findViewById<ProgressBar>(ResourceIds.progressIndicator).visibility = View.GONE
                requireView().findViewById<RecyclerView>(ResourceIds.elementList).visibility = View.VISIBLE

                checkEmptyViewState()
            })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setBackgroundDrawable(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_elements, container, false)
    }

    /**
     * The progress dialog lives for the whole fragment, not just its view.
     */
    override fun onDestroy() {
        disposable?.dispose()
        disposable = null
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The listener and the load touch the view, so they must not outlive it. onResume loads
        // again.
        disposeDataChangeListener();
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onElementDeleteClicked(element: ElementsItemData?) {
        val context = context
        // Without premium status or a context the click does nothing and no dialog appears.
        if (element != null && PremiumStatus.isPremium() && context != null) {
            val bc = AlertDialog.Builder(context)
            bc.setTitle(resources.getString(R.string.ConfirmDeletionHeader))
            bc.setMessage(resources.getString(R.string.ConfirmDeletionElementMessage))
            bc.setCancelable(true)
            bc.setPositiveButton(resources.getString(R.string.DELETE)) { dialog, which ->
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }

                // This handler does not touch the adapter; the list changes only through the
                // change subscription or the next reload.
                progressDialog = DatabaseTasks.Launcher.deleteElement(
                    activity,
                    element,
                    DatabaseHelper.getInstance(context)
                )
            }
            bc.setNegativeButton(resources.getString(R.string.CANCEL), NoOpClickListener)
            val dialog = bc.create()
            dialog.show()
        }
    }

    override fun onResume() {
        super.onResume()

        refreshElementList()
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // itemTouchHelper stays null until onViewCreated builds it, so a drag requested before
        // then is ignored.
        itemTouchHelper?.startDrag(viewHolder)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ResourceIds.elementList)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ResourceIds.elementList)?.layoutManager = LinearLayoutManager(context)

        // An adapter kept from an earlier view is reused, holding its elements until the next
        // reload replaces them.
        adapter = adapter ?: ElementsListAdapter(context)
        adapter?.setDragListener(this)
        adapter?.setDeleteListener(this)
        requireView().findViewById<RecyclerView>(ResourceIds.elementList)?.adapter = adapter

        // The touch callback wraps the adapter, and onStartDrag uses this helper to begin the
        // drags the adapter requests.
        itemTouchHelper = adapter?.let { ItemTouchHelper(ItemTouchCallback(it)) }
        itemTouchHelper?.attachToRecyclerView(requireView().findViewById<RecyclerView>(ResourceIds.elementList))

        initDataChangeListener()
    }
}
