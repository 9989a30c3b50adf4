/*
 * Shows the catalog's elements as a list the user picks from, and hands two or more picked items
 * to the hosting ElementsMergeActivity. refreshElementList builds the rows on an I/O thread from
 * App's catalog and database, then on the main thread fills the adapter while carrying over
 * earlier picks. A separate change stream from App removes rows as elements are deleted. The
 * adapter's full list is saved under "ELEMENTS_TO_MERGE" and restored in onViewCreated, which runs
 * before the reload in onResume, so restored picks carry through. The change listener lives with
 * the view, while the load is cancelled in onDestroy.
 */
package unnamed

import kotlin.Triple
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.adapter.data.ElementsItemData
import com.obteren.passwordsafe.elements.ElementsMergeActivity
import com.obteren.passwordsafe.huawei.R
import java.util.ArrayList
import java.util.concurrent.Callable

class ElementsMergeFragment : Fragment() {

    /**
     * Reused across view recreation because onViewCreated only creates one when this is null; it
     * holds both the rows and their selected flags.
     */
    var adapter: ElementsAdapter? = null;
    var progressDialog: ProgressDialog? = null
    /**
     * Filled by the onSubscribe callback in initDataChangeListener, so the subscription can be
     * cancelled before the subscribe call returns.
     */
    var dataChangeSubscription: Disposable? = null

    /**
     * A null adapter makes the comparison with 0 false, so the empty text is hidden rather than
     * shown.
     */
    fun checkEmptyViewState() {
        if (adapter?.getElementCount() == 0) {
            var vText: TextView? = view?.findViewById(R.id.empty)
            if (vText != null) {
                vText.setVisibility(View.VISIBLE)
            }
        } else {
            var vText: TextView? = view?.findViewById(R.id.empty)
            if (vText != null) {
                vText.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    fun disposeDataChangeListener() {
        dataChangeSubscription?.dispose()
        dataChangeSubscription = null
    }

    /**
     * Disposes any earlier subscription first, so a recreated view never stacks two listeners. The
     * Triple's second value is the change type and its third the element id; the first is ignored.
     * Errors are swallowed and completion does nothing.
     */
    @SuppressLint("CheckResult")
    fun initDataChangeListener() {
        disposeDataChangeListener()

        App.getInstance()
            .getChanges()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { dataChangeData: Triple<Int, Int, Int> ->
                    var changeType: Int = dataChangeData.second

                    // Change type 2 removes the element from the list
                    if (changeType == 2) {
                        // Runs on the main thread because of observeOn; removing a row can empty
                        // the list, hence the empty-view check.
                        adapter?.removeElement(dataChangeData.third)
                        checkEmptyViewState()
                    }
                },
                IgnoreErrorConsumer.instance,
                NoOpAction.instance,
                { disposable: Disposable -> dataChangeSubscription = disposable })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Removes the activity's window background, so only the fragment's layout paints behind
        // the list.
        getActivity()?.getWindow()?.setBackgroundDrawable(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_elements_merge, container, false)
    }

    override fun onDestroy() {
        // Cancels an unfinished load, so its main-thread callback cannot run after the fragment is
        // destroyed.
        loadSubscription?.dispose()
        loadSubscription = null

        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The change callback touches the view, so its subscription ends with the view instead of
        // the fragment.
        disposeDataChangeListener()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the database on every resume; the picked elements stay picked.
        refreshElementList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves every row, unselected ones included, with their selected flags; a null adapter
        // stores null.
        outState.putParcelableArrayList(
            "ELEMENTS_TO_MERGE",
            adapter?.getElements()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup RecyclerView
        requireView().findViewById<RecyclerView>(R.id.elementList)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.elementList)?.setLayoutManager(
            LinearLayoutManager(
                getContext()
            )
        )

        // Create adapter & handler
        adapter = adapter ?: ElementsAdapter()

        // Restored rows are shown at once; the reload in onResume then rebuilds them from the
        // database and keeps the ids that were selected.
        if(savedInstanceState != null ) {
            var selectedItems = savedInstanceState.getParcelableArrayList<ElementsItemData>("ELEMENTS_TO_MERGE")

            if(selectedItems != null) {
                adapter?.setElements(selectedItems)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.elementList)?.setAdapter(adapter)

        // Setup FAB
        if (null != requireView().findViewById<FloatingActionButton>(R.id.fab)) {
            requireView().findViewById<FloatingActionButton>(R.id.fab)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // If the cast fails, the null result is treated below the same as too few
                        // picks.
                        var selectedContentItems: ArrayList<ElementsItemData>? =
                            adapter?.getElements()
                                ?.filter(predicate = { elementsItemData -> elementsItemData.selected }) as? ArrayList<ElementsItemData>;
                        // One pick shows the snackbar, while two or more go to the activity; a
                        // host that is not an ElementsMergeActivity gets nothing.
                        if (selectedContentItems == null || selectedContentItems.size < 2) {
                            showMessageSnackbar(
                                requireActivity(),
                                requireView().findViewById<CoordinatorLayout>(R.id.coordinatorLayout),
                                getString(R.string.elements_min_selection)
                            );
                        } else {
                            (activity as? ElementsMergeActivity)?.onElementsSelected(
                                selectedContentItems
                            )
                        }
                    }
                })
        }
        // Setup Listeners
        initDataChangeListener()
    }

    /**
     * Disposing the previous load first means only the latest result reaches the adapter. The
     * progress bar stays up and both the list and the empty text stay hidden until the result
     * arrives.
     */
    fun refreshElementList() {
        loadSubscription?.dispose()

        view?.findViewById<ProgressBar>(R.id.progressIndicator)?.setVisibility(View.VISIBLE)
        view?.findViewById<TextView>(R.id.empty)?.setVisibility(View.GONE)
        view?.findViewById<RecyclerView>(R.id.elementList)?.setVisibility(View.GONE)

        loadSubscription =
            Observable
                .fromCallable(Callable<ArrayList<ElementsItemData>> {
                    // Stays empty when no catalog is loaded or the fragment has no context.
                    var newElements = ArrayList<ElementsItemData>()

                    // Read on the I/O thread, so it can be null if the fragment was detached, and
                    // the list is then returned empty.
                    var context = getContext()
                    var db = DatabaseHelper.getInstance(context)
                    val catalog = App.getInstance().catalog
                    if (catalog != null && context != null) {
                        // One row per catalog element, with the subtitle built by putting its
                        // content count into a string resource.
                        catalog.elements
                            .forEach(fun(element) {
                                var item = ElementsItemData();
                                item.id = element.id
                                item.title = element.name

                                // Create a display subtitle for this item
                                item.subtitle = String.format(
                                    context.resources.getString(R.string.CategoriesList_Count),
                                    element.getContentCount(db).toString()
                                )

                                newElements.add(item)
                            })

                        // Runs after the rows are built, so this pass lists the catalog as it
                        // stood before the call.
                        catalog.load(context, db)
                    }

                    newElements;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<ElementsItemData>> { elements ->
                    // If this fragment is not added, skip
                    if (!isAdded) {
                        // The result can arrive after the fragment was removed, when its view and
                        // resources no longer apply.
                        return@Consumer;
                    }

                    // Fill the adapter with the loaded elements, keeping the user's picks, such
                    // as those restored after a rotation
                    val picked = adapter?.getElements()?.filter { it.selected }?.map { it.id } ?: emptyList()
                    // Ids picked before the reload are selected again; for example, picks {3, 7}
                    // over new ids 3, 5 and 7 select 3 and 7. Picked ids missing from the new list
                    // are dropped.
                    elements.forEach { it.selected = it.id in picked }
                    adapter?.setElements(elements);

                    // Hide the progress bar
                    view?.findViewById<ProgressBar>(R.id.progressIndicator)
                        ?.setVisibility(View.GONE);
                    view?.findViewById<RecyclerView>(R.id.elementList)
                        ?.setVisibility(View.VISIBLE);

                    // Update empty view
                    checkEmptyViewState();
                });
    }

    /**
     * Disposed at the start of each refresh and in onDestroy.
     */
    var loadSubscription: Disposable? = null
}
