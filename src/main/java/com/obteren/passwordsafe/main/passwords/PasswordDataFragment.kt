/*
 * Shows either a two-column grid of category tiles or a scrollable password list in one
 * RecyclerView, switching between them by swapping the list's adapter and layout manager. Both
 * adapters live as long as the fragment, so data loaded while the other mode is on screen is kept
 * for when the user switches back. Categories and passwords each load through their own RxJava
 * subscription on the io scheduler and arrive on the main thread, and starting a new load disposes
 * the previous one. Loading state, the empty view and the fast scroller are recomputed after each
 * switch or load, and user actions go to the parent fragment when it implements ListEventListener.
 */
package com.obteren.passwordsafe.main.passwords

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.DataFragment
import kotlinx.android.synthetic.main.fragment_password_data.*
import androidx.appcompat.app.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.App
import unnamed.AppSettings
import io.reactivex.schedulers.Schedulers
import unnamed.CategoryRepository
import unnamed.CategoryTileAdapter
import io.reactivex.disposables.Disposable
import unnamed.DebugLog
import unnamed.ListEventListener
import unnamed.PasswordAdapter
import unnamed.PasswordListItem

class PasswordDataFragment : Fragment(), CategoryTileAdapter.OnTileClickListener {
    private val categoryAdapter = CategoryTileAdapter()
    private val passwordAdapter = PasswordAdapter()
    var progressDialog: ProgressDialog? = null
    /**
     * Held so a later load or onDestroy can dispose the request still running;
     * passwordSubscription below works the same way.
     */
    var categorySubscription: Disposable? = null
    var passwordSubscription: Disposable? = null
    /**
     * Backing field for the lazily built password layout manager; it is cleared when the view or
     * fragment is destroyed.
     */
    private var _layoutManager: LinearLayoutManager? = null

    private val layoutManager: LinearLayoutManager
        get() {
            if (_layoutManager == null) {
                _layoutManager = object : LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false) {
                    // Besides the normal layout pass, this decides fast-scroller visibility from
                    // what fits on screen.
                    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                        try {
                            super.onLayoutChildren(recycler, state)
                            val firstVisible = findFirstVisibleItemPosition()
                            if (firstVisible == 0) {
                                // Only show the fast scroller when not all items fit on screen
                                val numVisible = findLastVisibleItemPosition() - firstVisible + 1
                                fastscroller.visibility =
                                    if (list.adapter?.itemCount ?: 0 > numVisible) View.VISIBLE else View.GONE
                            } else if (firstVisible == RecyclerView.NO_POSITION) {
                                fastscroller.visibility = View.GONE
                            }
                        } catch (e: IndexOutOfBoundsException) {
                        }
                    }
                }
            }
            return _layoutManager as LinearLayoutManager
        }

    /**
     * Null when the parent fragment does not implement ListEventListener; every call through it is
     * then skipped.
     */
    private val parentListener get() = parentFragment as? ListEventListener

    override fun onDestroy() {
        // The dialog, subscriptions and cached layout manager are released here because the
        // fragment itself is going away.
        progressDialog?.dismiss()

        categorySubscription?.dispose()
        categorySubscription = null

        passwordSubscription?.dispose()
        passwordSubscription = null

        _layoutManager = null

        super.onDestroy()
    }


    override fun onDestroyView() {
        // The adapters outlive the view, so they are detached from the old list and the tile
        // adapter's reference back to this fragment is dropped.
        list?.adapter = null
        categoryAdapter.setTileClickListener(null)
        // The cached layout manager belongs to this view's list; the next view builds its own.
        _layoutManager = null
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
                          container: ViewGroup?,
                                   savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password_data, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Refills the category adapter whenever it is empty, even while the password list is
        // shown, so the overview is ready when switched to.
        if (categoryAdapter.itemCount == 0) loadCategories()

        // A null adapter means this view has not been set up yet; later resumes keep whichever
        // mode is already showing.
        if (list.adapter == null) {
            // Initial setup
            if (AppSettings.getShowCategoryOverview(context)) {
                showCategories()
                loadCategories()
            } else {
                setupPasswordList()
                loadPasswords(-1, null)
            }
        }
    }

    /**
     * Decides the mode from the adapter currently attached to the list, which is why the load
     * callbacks check it before touching loading state.
     */
    private fun isCategoryShown() =
        (list?.adapter != null && list?.adapter is CategoryTileAdapter)

    fun isPasswordShown() =
        (list?.adapter != null && list?.adapter is PasswordAdapter)

    fun selectItem(itemId: Int?) {
        // Selects without scrolling or animation; a null id does nothing here, unlike
        // selectItemAndScroll.
        if (itemId != null) selectItemAndScroll(itemId, false, false)
    }

    fun selectItemAndScroll(
        itemId: Int?,
        forceScroll: Boolean,
        animated: Boolean
    ) {
        try {
            // A null itemId falls back to the entry id of the app's current entry.
            val entryId = itemId ?: App.getInstance().currentEntry?.entryId

            if (entryId != null && context != null) {
                val splitScreen = AppSettings.getSplitScreen(context)
                passwordAdapter.setSplitScreen(splitScreen)

                // Negative ids are never matched. The scan selects the first adapter row whose
                // entry id equals the requested one.
                if (entryId > -1) {
                    val itemCount = passwordAdapter.itemCount
                    for (i in 0 until itemCount) {
                        val id = passwordAdapter.getEntryIdAt(i)
                        if (entryId == id) {
                            passwordAdapter.selectAt(i, splitScreen)
                            break
                        }
                    }

                    // Scrolls only when asked and when some row is selected; a requested id that
                    // is not in the list still scrolls to whatever selection the adapter already
                    // holds.
                    if (forceScroll && passwordAdapter.selectedPosition != RecyclerView.NO_POSITION) {
                        val lm = list.layoutManager
                        if (animated) {
                            lm?.smoothScrollToPosition(list,
                            null,
                            passwordAdapter.selectedPosition)
                        } else {
                            lm?.scrollToPosition(passwordAdapter.selectedPosition)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is swallowed; its stack trace is written through DebugLog only when
            // AppSettings.isUnsupported() returns true.
            if (AppSettings.isUnsupported()) {
                DebugLog.log(activity, Log.getStackTraceString(e))
            }
        }
    }

    fun showCategories() {
        // Adapter and layout are only replaced when the category adapter is not already attached,
        // so repeated calls keep the scroll state.
        if (list.adapter == null ||
            list.adapter?.javaClass != categoryAdapter.javaClass
        ) {
            fastscroller.visibility = View.GONE
            list.setHasFixedSize(true)
            val padding =
                resources.getDimension(R.dimen.Keyline_1_WithOut_CategoryOverviewTile_SectionSpace)
                        .toInt()
            // Left, top and right padding come from the dimension resource, while the bottom
            // padding keeps its current value.
            list.setPadding(padding, padding, padding, list.paddingBottom)
            list.layoutManager = GridLayoutManager(context, 2)
            list.adapter = categoryAdapter
        }
        checkEmptyViewState()
        // Because the category adapter is attached by now, the parent is always told that password
        // selection mode is off.
        parentListener?.onItemRemoved(0)
        parentListener?.onSelectionModeChanged(isPasswordShown())
    }

    fun setupPasswordList() {
        // The null check covers calls that arrive when no view exists.
        if (list != null
            && (list.adapter == null ||
            list.adapter?.javaClass != passwordAdapter.javaClass)
        ) {
            fastscroller.visibility = View.VISIBLE
            // The fast scroller is wired to the list, the parent DataFragment's fab and its
            // layouts only once, tracked by its own initialized flag.
            if (!fastscroller.initialized) {
                fastscroller.setRecyclerView(list)
                fastscroller.setFab(
                    (parentFragment
                            as? DataFragment)?.view?.findViewById<FloatingActionButton>(R.id.fab))
                fastscroller.setViewsToUse(
                    R.layout.recycler_view_fast_scroller__fast_scroller,
                    R.id.fastscroller_bubble,
                    R.id.fastscroller_handle)
                fastscroller.initialized = true
            }
            list.setHasFixedSize(true)
            // Drops the side and top padding the category grid set.
            list.setPadding(0, 0, 0, list.paddingBottom)
            list.layoutManager = layoutManager
            list.adapter = passwordAdapter
        }

        checkEmptyViewState()
        parentListener?.onItemRemoved(0)
        parentListener?.onSelectionModeChanged(isPasswordShown())
    }

    fun showPasswords(categoryId: Int, filter: String?) {
        setupPasswordList()
        // Passing scrollUp true jumps to the top once the new items arrive.
        loadPasswords(categoryId, filter, true)
    }

    private fun setLoading(loading: Boolean) {
        // The loading indicator only appears while the list has no items; a list that already has
        // rows keeps them on screen during reloads.
        if (list.adapter?.itemCount == 0 && loading) {
            infoScrollView.visibility = View.VISIBLE
            loadingIndicator.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        } else {
            infoScrollView.visibility = View.GONE
        }
        // Layout is suppressed during loading, so the list does not redraw before new items
        // arrive.
        list.suppressLayout(loading)

        if (!loading) {
            checkEmptyViewState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        categoryAdapter.setTileClickListener(this)
        passwordAdapter.setListener(object : PasswordAdapter.Listener {
            override fun onEntrySelected(position: Int) {
                // Each callback rereads the split-screen setting because it may have changed since
                // the adapter was set up.
                passwordAdapter.setSplitScreen(AppSettings.getSplitScreen(context))

                val entryList = App.getInstance().entryList
                if (entryList != null) {
                    // The value received as position is looked up with entryList.findById, and
                    // nothing happens if no entry matches.
                    val entry = entryList.findById(position)
                    if (entry != null) {
                        parentListener?.onArchiveEntry(entry)
                    }
                }
            }

            override fun onEntryChecked(position: Int) {
                // Exceptions thrown by the parent while handling a check are ignored.
                try {
                    parentListener?.onItemChecked(position, false)
                } catch (ex: Exception) {
                }
            }

            override fun onDeleteRequested(position: Int) {
                // Deletion happens only after the user confirms; the parent does the actual
                // removal with the same position value.
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle(resources.getString(R.string.ConfirmDeletionHeader))
                builder.setMessage(resources.getString(R.string.ConfirmDeletionEntryMessage))
                builder.setCancelable(true)
                builder.setPositiveButton(resources.getString(R.string.DELETE),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            passwordAdapter.setSplitScreen(AppSettings.getSplitScreen(context))
                            parentListener?.onEntryDeleteConfirmed(position)
                        }
                    })
                builder.setNegativeButton(resources.getString(R.string.CANCEL), NoOpClickListener)
                builder.create().show()
            }
        })

        // With no item animator, adapter updates are applied without change animations.
        list?.itemAnimator = null
    }

    fun checkEmptyViewState() {
        // The empty view is shown only when the category grid is not attached and either the
        // password list is not attached or has at most one item; for example a password list with
        // 1 item shows the empty view, while one with 2 items shows the list.
        if (!isPasswordShown() || list.adapter?.itemCount ?: 0 <= 1) {
            if (!isCategoryShown()) {
                infoScrollView.visibility = View.VISIBLE
                list.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
                loadingIndicator.visibility = View.GONE
                fastscroller.visibility = View.GONE
                return
            }
        }

        infoScrollView.visibility = View.GONE
        list.visibility = View.VISIBLE
        // The fast scroller is only turned back on for the password list, never for the category
        // grid.
        if (isPasswordShown()) {
            fastscroller.visibility = View.VISIBLE
        }
    }

    fun loadCategories() {
        // Any earlier request is disposed before the context check, so a detached fragment also
        // stops a running load.
        categorySubscription?.dispose()
        if (context == null) return

        categorySubscription = CategoryRepository.categories(requireContext())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Items are submitted whichever mode is showing, but loading state is only
                    // changed while the category grid is attached.
                    categoryAdapter.submitItems(it)
                    if (isCategoryShown()) setLoading(false)
                }, {
                    if (isCategoryShown()) setLoading(false)
                }, {
                    javaClass.simpleName
                }) {
                javaClass.simpleName
                // This trailing lambda runs when the subscription starts, turning on the loading
                // state before results arrive.
                if (isCategoryShown()) setLoading(true)
            }
    }

    fun loadPasswords(
        categoryId: Int,
        filter: String?,
        scrollUp: Boolean = false
    ) {
        passwordSubscription?.dispose()
        if (context == null) return

        passwordSubscription =
            CategoryRepository.passwords(requireContext(), categoryId, filter ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { items: ArrayList<PasswordListItem> ->
                        passwordAdapter.setOnlyTitle(
                            AppSettings.getOnlyTitleInPwList(context))
                        passwordAdapter.submitItems(items)
                        if (isPasswordShown()) {
                            setLoading(false)
                            // Reselects the app's current entry in the new items; forceScroll is
                            // false, so it does not scroll to it.
                            selectItemAndScroll(null, forceScroll = false, animated = true)
                            if (scrollUp) list.layoutManager?.scrollToPosition(0)
                        }
                    }, {
                        if (isPasswordShown()) setLoading(false)
                    }, {
                        javaClass.simpleName
                    }) {
                    javaClass.simpleName
                    // As with categories, loading starts on subscribe, and only while the password
                    // list is attached.
                    if (isPasswordShown()) setLoading(true)
                }
    }

    override fun onTileClick(categoryId: Int, position: Int) {
        // Tile clicks are passed straight to the parent, which decides what to show next.
        parentListener?.onCategorySelected(categoryId, position)
    }
}
