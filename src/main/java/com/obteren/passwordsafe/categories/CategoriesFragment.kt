/*
 * Shows every category in a two-column grid with its entry count and color. Each onResume runs
 * loadCategories, which builds display Category objects from the app-wide lists on an RxJava io
 * thread and hands them to the adapter on the main thread. While loading, the progress indicator
 * shows in place of the list and the empty view. While the view exists, a subscription to App's
 * changes stream re-checks the empty view for one kind of change event. A pending load is disposed
 * before a reload and in onDestroy, and the change subscription in onDestroyView.
 */
package com.obteren.passwordsafe.categories

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.obteren.passwordsafe.huawei.R
import java.util.concurrent.Callable
import kotlinx.android.synthetic.main.fragment_categorieslist.*
import kotlinx.android.synthetic.main.fragment_categorieslist.view.*
import unnamed.App
import unnamed.Category
import unnamed.CategoryAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class CategoriesFragment : Fragment() {

    /**
     * The adapter is created in onCreate, so it outlives view recreation and keeps the last loaded
     * items until the next load.
     */
    private var adapter: CategoryAdapter? = null

    private var loadDisposable: Disposable? = null
    /**
     * This is set from the onSubscribe callback in initDataChangeListener, not from subscribe's
     * return value.
     */
    private var dataChangeDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        activity?.window?.setBackgroundDrawable(null)

        adapter = CategoryAdapter()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_categorieslist, container, false)

        rootView?.categoryList?.setHasFixedSize(true)
        rootView?.categoryList?.layoutManager = GridLayoutManager(activity, 2)
        rootView?.categoryList?.adapter = adapter

        // This pairs with disposeDataChangeListener in onDestroyView, so each view has one live
        // subscription.
        initDataChangeListener()

        return rootView
    }

    override fun onDestroy() {
        loadDisposable?.dispose()
        loadDisposable = null


        view?.categoryList?.adapter = null

        super.onDestroy()
    }

    override fun onDestroyView() {
        disposeDataChangeListener()

        super.onDestroyView()

    }

    fun loadCategories() {

        // Disposing the previous load stops an older result from overwriting a newer one.
        loadDisposable?.dispose()

        progressIndicator.visibility = View.VISIBLE
        empty.visibility = View.GONE
        categoryList.visibility = View.GONE

        // Read here while attached: the fragment may detach while the list is built.
        val countFormat = resources.getString(R.string.CategoriesList_Count)
        // Build the category list in the background, then show it on the main thread
        loadDisposable = Observable.fromCallable(Callable {
            // Both lists are read inside the callable on the io thread, so each load uses whatever
            // the app holds at that moment.
            val catalogue = App.getInstance().categoryList
            val entries = App.getInstance().entryList

            val list = ArrayList<Category>()

            if (catalogue != null && entries != null) {
                for (cat in catalogue.categoriesCopy) {
                    val category = Category()
                    category.id = cat.id
                    category.name = cat.name
                    // Example: if countByFilter returns 5, the text "5" is put into the
                    // CategoriesList_Count format.
                    category.countText = String.format(countFormat, entries.countByFilter(cat.id).toString())
                    category.color = cat.helper?.color ?: 0
                    // A category without a helper gets color 0; isShowIcon is true exactly when
                    // the color is 0.
                    category.isShowIcon = (cat.helper?.color ?: 0) == 0

                    list.add(category)
                }

                list
            } else {
                // When either list is not loaded, the adapter's current items are delivered again,
                // so the previous rows stay. With no adapter, an empty list is delivered.
                adapter?.items ?: list
            }

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<Category>> { items ->

                    if (!isAdded) {
                        // The result can arrive after the fragment is no longer added, when
                        // touching its views would fail, so the update is dropped.
                        return@Consumer
                    }

                    adapter?.items = items
                    adapter?.notifyDataSetChanged()

                    progressIndicator.visibility = View.GONE
                    categoryList.visibility = View.VISIBLE

                    // The empty view depends on the items just set, so it is checked only after
                    // the adapter update.
                    checkEmptyViewState()

                })

    }

    private fun checkEmptyViewState() {
        // A null adapter counts as zero items and shows the empty view.
        if ((adapter?.itemCount ?: 0) > 0) {
            empty.visibility = View.GONE
        } else {
            empty.visibility = View.VISIBLE
        }
    }

    private fun disposeDataChangeListener() {
        dataChangeDisposable?.dispose()
        dataChangeDisposable = null
    }

    /**
     * Errors and completion are ignored; the fourth consumer stores the Disposable when the
     * subscription starts.
     */
    @SuppressLint("CheckResult")
    private fun initDataChangeListener() {

        // Dropping any older subscription first keeps repeated calls from stacking listeners.
        disposeDataChangeListener()

        App.getInstance().changes
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Triple<Int, Int, Int>> { change ->
                    // Re-check the empty view only for the matching change event
                    if (change.second == 1 && change.first == 2) {
                        // Example: a change (2, 1, any) reaches this line, while (1, 2, any) is
                        // ignored. Only the empty view is updated, not the list.
                        checkEmptyViewState()
                    }
                }, Consumer<Throwable> { }, Action { }, Consumer<Disposable> { d -> dataChangeDisposable = d })

    }

    override fun onResume() {
        super.onResume()

        // Reloading on every resume refreshes names and counts when the user comes back to this
        // screen.
        loadCategories()
    }

}
