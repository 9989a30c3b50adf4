/*
 * Runs the main data screen: a toolbar menu, a category spinner, a search box and bottom tabs that
 * swap a child password-list fragment or notes fragment into one container. The spinner selection,
 * the search term and the sort choice all go through filterPasswords to the child
 * PasswordDataFragment, while entry selection, deletion and archiving are forwarded to
 * MainActivity. The spinner adapter and the category load subscription are created in
 * loadCategories, dropped in onDestroyView and rebuilt in onResume when the adapter is missing. A
 * subscription to the app-wide change stream starts in onViewCreated, ends in onDestroy and
 * reloads categories, passwords or notes by change type. Child fragments are found by their class
 * simple-name tag, so every add or replace has to use that tag.
 */
package com.obteren.passwordsafe.main

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.archive.ArchiveActivity
import com.obteren.passwordsafe.categories.CategoriesActivity
import com.obteren.passwordsafe.elements.ElementsActivity
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.passwords.PasswordDataFragment
import com.obteren.passwordsafe.pref.ImportExportActivity
import com.obteren.passwordsafe.pref.PreferencesOverviewActivity
import com.obteren.passwordsafe.premium.PremiumActivity
import com.obteren.passwordsafe.statistics.StatisticsActivity
import com.obteren.passwordsafe.ui.views.ReselectSpinner
import com.obteren.passwordsafe.ui.views.SearchBoxView

import unnamed.AboutDialog
import unnamed.ActivityDismisser
import unnamed.App
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AppSettings
import unnamed.CategorySpinnerAdapter
import unnamed.CategoryRepository
import unnamed.DebugLog
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import unnamed.ListEventListener
import unnamed.NotesFragment
import unnamed.PasswordEntry
import unnamed.PasswordGeneratorFragment
import unnamed.PremiumStatus
import unnamed.ResourceIds
import unnamed.ResultCallback
import unnamed.SessionManager

/**
 * Acts as the listener for the toolbar menu, the search box (ResultCallback), the password list
 * (ListEventListener) and the category spinner, so each of those views calls back into this one
 * object.
 */
class DataFragment: Fragment(), Toolbar.OnMenuItemClickListener, ResultCallback,
    ListEventListener, AdapterView.OnItemSelectedListener {

    /**
     * Created lazily by loadCategories and set to null in onDestroyView; while it is null,
     * getSelectedCategoryId returns -1.
     */
    private var categoryAdapter: CategorySpinnerAdapter? = null
    /**
     * Holds the running category load, so a new load or the view's destruction can cancel it.
     */
    private var categoryDisposable: Disposable? = null
    /**
     * Taken from the inflated layout in onCreateView; every use is null-safe, so the code also
     * runs when the layout lacks this view.
     */
    private var searchBoxView: SearchBoxView? = null
    /**
     * Assigned from the onSubscribe callback in initDataChangeListener, which makes the
     * subscription cancellable.
     */
    private var dataChangeDisposable: Disposable? = null

    /**
     * The size decides the menu state: zero toggles the category-list and password-list items
     * according to the show-categories setting and the current tab, and any other size hides both
     * items. onResume and showTab pass 0 for the entries tab and 1 otherwise, so the notes tab
     * always hides both items.
     */
    override fun onItemRemoved(sizeOfList: Int) {
        if(!isAdded || activity == null) {
            return
        }
        // With categories enabled, one toggle is visible at a time. If passwords are shown, the
        // item that returns to the category list is offered; otherwise the item that opens the
        // password list is offered.
        if(sizeOfList == 0) {
            //Showing category menu
            if(!AppSettings.Accessors.getShowCategories(activity)) {
                // set it hidden, because we do not need it
                requireView().findViewById<Toolbar>(ResourceIds.toolbar).menu.apply {
                    findItem(R.id.menu_categorylist)?.let {
                        it.isVisible = false
                    }
                    findItem(R.id.menu_passwordlist)?.let {
                        it.isVisible = false
                    }
                }

            } else {
                //checking if we are seeing passwords
                val shownPasswords = isEntriesTabSelected()
                if(shownPasswords) {
                    requireView().findViewById<Toolbar>(ResourceIds.toolbar).menu.apply {
                        findItem(R.id.menu_categorylist)?.let {
                            it.isVisible = true
                        }
                        findItem(R.id.menu_passwordlist)?.let {
                            it.isVisible = false
                        }
                    }
                } else {
                    requireView().findViewById<Toolbar>(ResourceIds.toolbar).menu.apply {
                        findItem(R.id.menu_categorylist)?.let {
                            it.isVisible = false
                        }
                        findItem(R.id.menu_passwordlist)?.let {
                            it.isVisible = true
                        }
                    }
                }
            }

        } else {
            //we are not at showing categories
            requireView().findViewById<Toolbar>(ResourceIds.toolbar).menu.apply {
                findItem(R.id.menu_categorylist)?.let {
                    it.isVisible = false
                }
                findItem(R.id.menu_passwordlist)?.let {
                    it.isVisible = false
                }
            }
        }
        // The search menu item is the other way to open search, so it is shown only while the
        // search box itself is not visible.
        requireView().findViewById<Toolbar>(ResourceIds.toolbar).menu.findItem(R.id.menu_search)?.let {
            it.isVisible = searchBoxView?.visibility != View.VISIBLE
        }

    }

    /**
     * Returns null unless the notes tab is showing, because showTab registers NotesFragment under
     * this tag only when it switches to the notes tab.
     */
    fun findSearchFragment() = (childFragmentManager.findFragmentByTag(
        NotesFragment::class.java.simpleName
    ) as? NotesFragment)

    fun getPasswordDataFragment(): PasswordDataFragment? {
        return childFragmentManager.findFragmentByTag(
            PasswordDataFragment::class.java.simpleName
        ) as? PasswordDataFragment
    }

    /**
     * True only when the entries tab is selected and the child list reports that passwords, not
     * categories, are showing. A missing PasswordDataFragment counts as false.
     */
    fun isEntriesTabSelected(): Boolean {
        val shownPasswords = if(requireView().findViewById<BottomNavigationView>(ResourceIds.tabs).selectedItemId == R.id.action_nav_entries) {
            getPasswordDataFragment()?.isPasswordShown() ?: false
        } else {
            false
        }
        return shownPasswords
    }

    /**
     * returns the height of the view as pixel that is obstructed by the view
     */
    fun getHeaderHeight() : Int {
        // MeasureSpec mode 0 is UNSPECIFIED, so the views report their natural heights. The larger
        // of the theme's action bar size and the spinner height is used. For example, an action
        // bar of 147px, a spinner of 160px, a search box of 120px and a 16px margin give 160 + 120
        // + 16 = 296.
        if(searchBoxView != null) {
            searchBoxView?.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0))
            requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0))
            val tv = context?.theme?.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
            var actionBarSize = tv?.getDimension(0, 0f)?.toInt() ?: 0
            tv?.recycle()
            // With categories hidden, the spinner row takes no height, so only the search box and
            // the margin count.
            if(AppSettings.Accessors.getShowCategories(activity)) {
                if(actionBarSize <= requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).measuredHeight) {
                    actionBarSize = requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).measuredHeight
                }
            } else {
                actionBarSize = 0
            }

            return actionBarSize + (searchBoxView?.measuredHeight ?: 0) + resources.getDimension(R.dimen.Default_Margin).toInt()
        }
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setBackgroundDrawable(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The split-screen setting picks the layout, and in split screen the search box is always
        // visible instead of being toggled from the menu.
        val view = if(AppSettings.Accessors.getSplitScreen(context)) {
            inflater.inflate(R.layout.fragment_data_split, container, false)
        } else {
            inflater.inflate(R.layout.fragment_data, container, false)
        }

        searchBoxView = view.findViewById(R.id.searchBoxView)
        if(AppSettings.Accessors.getSplitScreen(context)) {
            searchBoxView?.visibility = View.VISIBLE
        }
        return view
    }

    override fun onDestroyView() {
        // Listeners and the adapter are detached before super, while requireView() still returns
        // the view; a running category load is dropped, and onResume loads them again.
        searchBoxView?.setSearchBoxListener(null)
        // The listeners are removed while the view still exists, so no spinner or search callback
        // can reach this fragment after its view is gone.
        requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory)?.setOnItemSelectedEvenIfUnchangedListener(null)
        requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory)?.adapter = null
        categoryAdapter = null
        categoryDisposable?.dispose()

        super.onDestroyView()
    }

    override fun onDestroy() {
        disposeDataChangeListener()
        super.onDestroy()
        categoryDisposable?.dispose()
        categoryDisposable = null
    }

    override fun onResume() {
        super.onResume()
        // onDestroyView clears the adapter, so a returning view reloads its categories here; a
        // view whose adapter already exists keeps its list.
        if(requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).adapter == null) {
            loadCategories()
        }
        // In split screen with no current entry, the detail side is filled the same way the add
        // button fills it, with item id -1.
        if(AppSettings.Accessors.getSplitScreen(context) && App.getInstance().getCurrentEntry() == null) {
            onItemChecked(-1, true)
        }
        // Refreshes the toolbar toggles for the tab that is already selected, because the menu is
        // inflated fresh in onViewCreated.
        onItemRemoved(if(requireView().findViewById<BottomNavigationView>(ResourceIds.tabs).selectedItemId == R.id.action_nav_entries) 0 else 1)
        searchBoxView?.updateImeOptions()
    }

    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu has to be inflated here, before onItemRemoved or updateUi look up its items;
        // findItem on a missing item returns null and those lookups are skipped.
        requireView().findViewById<Toolbar>(ResourceIds.toolbar).inflateMenu(R.menu.options_menu_passwordlistactivity)
        requireView().findViewById<Toolbar>(ResourceIds.toolbar).setOnMenuItemClickListener(this)
        requireView().findViewById<Toolbar>(ResourceIds.toolbar).setTitle(
            if(PremiumStatus.isPremium())
                resources.getString(R.string.app_name)+" "+resources.getString(R.string.Pro_Tag)
            else
                resources.getString(R.string.app_name))
        requireView().findViewById<ImageView>(ResourceIds.sort).setOnClickListener {
            showSortMenu()
        }
        requireView().findViewById<TextView>(ResourceIds.buyPro).setOnClickListener { openPremiumActivity() }
        // Item id -1 is passed for a new entry instead of an existing one.
        requireView().findViewById<FloatingActionButton>(ResourceIds.fab).setOnClickListener {
            onItemChecked(-1, true)
        }
        // When the view is recreated, the child manager may already have restored a fragment into
        // the container, so one is added only when the container is empty, which avoids stacking
        // two lists.
        if(childFragmentManager.findFragmentById(R.id.dataFragmentContainer) == null) {
            addPasswordFragment(0)
        }
        // Returning true keeps the tapped tab selected.
        requireView().findViewById<BottomNavigationView>(ResourceIds.tabs).setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        // Any earlier change subscription is disposed inside, so calling this again on a recreated
        // view leaves only one subscription active.
        initDataChangeListener()
        searchBoxView?.setSearchBoxListener(this)
    }

    private fun openPremiumActivity() {
        val intent = Intent(activity, PremiumActivity::class.java)
        startActivity(intent)
    }

    private fun showSortMenu() {
        // The stored sort value is used as a menu position, so the order of the items in
        // options_menu_sort must match the numbers 0 to 3 written by the listener below.
        val menu = PopupMenu(context, requireView().findViewById(ResourceIds.sort))
        menu.menuInflater.inflate(R.menu.options_menu_sort, menu.menu)
        val transform = AppSettings.Accessors.getSortAlgorithm(context)
        // A stored value outside the menu, such as 5 when the menu holds fewer items, is reset to
        // 0 and the first item is checked.
        if(transform < menu.menu.size() && menu.menu.getItem(transform) != null) {
            menu.menu.getItem(transform).isChecked = true
        } else {
            AppSettings.Accessors.setSortAlgorithm(context, 0)
            menu.menu.getItem(0).isChecked = true
        }
        menu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.sort_alphabetical_asc -> {
                    AppSettings.Accessors.setSortAlgorithm(context, 0)}
                R.id.sort_alphabetical_desc -> {
                    AppSettings.Accessors.setSortAlgorithm(context, 1)}
                R.id.sort_updated_asc -> {
                    AppSettings.Accessors.setSortAlgorithm(context, 2)}
                R.id.sort_updated_desc -> {
                    AppSettings.Accessors.setSortAlgorithm(context, 3)}
            }
            // Every choice, including an unknown id, re-filters the list with the current category
            // and search term, so the new order shows at once.
            filterPasswords(getSelectedCategoryId())
            true})
        menu.show()
    }

    /**
     * Safe to call when the fragment is detached, because the guard returns early and every view
     * lookup is null-safe.
     */
    fun updateUi() {
        if(!isAdded || activity == null) {
            return
        }
        if(AppSettings.Accessors.isUnsupported()) {
            DebugLog.log(activity, "updateUi: "+PremiumStatus.isPremium().toString())
        }
        // Premium users lose the buy link and gain the entry-elements menu item; everyone else
        // gets the opposite.
        if(PremiumStatus.isPremium()) {
            view?.findViewById<TextView>(ResourceIds.buyPro)?.visibility = View.GONE
            view?.findViewById<Toolbar>(ResourceIds.toolbar)?.menu?.apply {
                findItem(R.id.menu_pwlist_manage_entryelements)?.let {
                    it.isVisible = true
                }
            }
        } else {
            view?.findViewById<TextView>(ResourceIds.buyPro)?.visibility = View.VISIBLE
            view?.findViewById<Toolbar>(ResourceIds.toolbar)?.menu?.apply {
                findItem(R.id.menu_pwlist_manage_entryelements)?.let {
                    it.isVisible = false
                }
            }
        }
        view?.findViewById<Toolbar>(ResourceIds.toolbar)?.setTitle(
            if(PremiumStatus.isPremium())
                resources.getString(R.string.app_name)+" "+resources.getString(R.string.Pro_Tag)
            else
                resources.getString(R.string.app_name))
    }

    /**
     * The progress bar and the spinner are never visible together: one is shown and the other
     * hidden.
     */
    private fun setCategoryLoading(loading: Boolean) {
        requireView().findViewById<ProgressBar>(ResourceIds.categoryLoadingIndicator).visibility = if(loading) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).visibility = if(loading) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onEntryDeleteConfirmed(entryId: Int) {
        (activity as? MainActivity)?.onDeletePasswordEntry(entryId)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if(activity == null) {
            return false
        } else {
            // An unknown item id, or a null item, returns false so the toolbar can handle it
            // elsewhere.
            when(item?.itemId ?: return false) {
                // Both toggles are handled here; which one is visible is decided in onItemRemoved.
                R.id.menu_passwordlist -> {
                    filterPasswords(getSelectedCategoryId())
                    return true
                }
                R.id.menu_categorylist -> {
                    reloadPasswords()
                    return true
                }
                R.id.menu_search -> {
                    searchBoxView?.onClearClicked()
                    return true
                }
                R.id.menu_pwlist_importexport -> {
                    ActivityDismisser.hideKeyboard(activity, activity)
                    val importexport = Intent(activity, ImportExportActivity::class.java)
                    // The request is started on the activity, so its result (code 30) goes to the
                    // activity's onActivityResult and not to this fragment.
                    activity?.startActivityForResult(importexport, 30)
                    return true
                }
                R.id.menu_pwlist_passwordgenerator -> {
                    ActivityDismisser.hideKeyboard(activity, activity)
                    // Shown with childFragmentManager, so the dialog belongs to this fragment and
                    // goes away with it.
                    PasswordGeneratorFragment.newInstance(null).show(childFragmentManager, PasswordGeneratorFragment::class.java.simpleName)
                    return true
                }
                R.id.menu_pwlist_settings -> {
                    ActivityDismisser.hideKeyboard(activity, activity)
                    val settings = Intent(activity, PreferencesOverviewActivity::class.java)
                    startActivity(settings)
                    return true
                }
                R.id.menu_pwlist_about -> {
                    AboutDialog.newInstance(true).show(childFragmentManager, AboutDialog::class.java.simpleName)
                    return true
                }
                R.id.menu_pwlist_manage_entryelements -> {
                    val elements = Intent(activity, ElementsActivity::class.java)
                    startActivity(elements)
                    return true
                }
                R.id.menu_pwlist_exit -> {
                    SessionManager.logout(context?.applicationContext)
                    return true
                }
                R.id.menu_pwlist_manage_categories -> {
                    val categories = Intent(activity, CategoriesActivity::class.java)
                    startActivity(categories)
                    return true
                }
                R.id.menu_archive -> {
                    val intent = Intent(activity, ArchiveActivity::class.java)
                    startActivity(intent)
                    return true
                }
                R.id.menu_pwlist_statistics -> {
                    val intent = Intent(activity, StatisticsActivity::class.java)
                    startActivity(intent)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reads the adapter item at the spinner position. The result is -1 when there is no adapter or
     * no item at that position, and the same -1 is used by onItemChecked for "no category".
     */
    private fun getSelectedCategoryId() : Int {
        categoryAdapter?.let {
            val i = it.getItem(requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).selectedItemPosition)
            if(i != null) {
                return i.id
            }
            return -1
        } ?: run {
            return -1
        }
    }

    private fun filterPasswords(categoryId: Int) {
        getPasswordDataFragment()?.showPasswords(categoryId, searchBoxView?.getSearchTerm())
    }

    private fun reloadPasswords() {
        getPasswordDataFragment()?.showCategories()
    }

    /**
     * A category is passed only while the entries tab shows passwords; on the notes tab or the
     * category view, -1 is passed.
     */
    override fun onItemChecked(itemId: Int, scrollDown: Boolean) {
        (activity as? MainActivity)?.onPasswordEntrySelected(itemId, if(isEntriesTabSelected()) getSelectedCategoryId() else -1, scrollDown)
    }

    /**
     * Adds nothing when the container already holds a fragment. The tag is the class simple name
     * so that getPasswordDataFragment can find it later.
     */
    fun addPasswordFragment(catId : Int) {
        // create a fragment
        if(childFragmentManager.findFragmentById(R.id.dataFragmentContainer) == null) {
            val data = PasswordDataFragment()
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.dataFragmentContainer, data, PasswordDataFragment::class.java.simpleName)
            transaction.commit()
        }
    }

    /**
     * The entries tab shows the password list, the other tab the notes; each replaces the other
     * under its class-name tag.
     */
    private fun showTab(itemId: Int) {
        // A new fragment is built on every tab switch, so the previous list state is not kept.
        val fragment: Fragment = if (itemId == R.id.action_nav_entries) PasswordDataFragment() else NotesFragment()
        // commitNow finishes the replace at once, so loadNotes and the tab check in onItemRemoved
        // below see the new fragment and not the old one.
        childFragmentManager.beginTransaction()
            .replace(R.id.dataFragmentContainer, fragment, fragment.javaClass.simpleName)
            .commitNow()
        (fragment as? NotesFragment)?.loadNotes(searchBoxView?.getSearchTerm())
        onItemRemoved(if (itemId == R.id.action_nav_entries) 0 else 1)
    }

    private fun loadCategories() {
        // Cancelling the earlier load first prevents two loads from both writing to the spinner.
        categoryDisposable?.dispose()
        context?.let { context ->
            if(categoryAdapter == null) {
                categoryAdapter = CategorySpinnerAdapter(context, R.layout.item_category_spinner_passwordlist)
                requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).adapter = categoryAdapter
            }
            // The query runs on the io scheduler and its results are delivered on the main thread,
            // where the views are touched.
            categoryDisposable = CategoryRepository.getCategories(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { items ->
                        val selectedCategoryId = getSelectedCategoryId()
                        var selectedidx = 0
                        // The previous category keeps its place when it is still in the new list.
                        // For example, id 7 that moved to index 3 selects index 3, and an id that
                        // is gone, or -1, falls back to index 0.
                        if(selectedCategoryId > -1) {
                            items.indexOfFirst {
                                it.id == selectedCategoryId
                            }.let { foundIdx ->
                                if(foundIdx >= 0) {
                                    selectedidx = foundIdx
                                }
                            }
                        }
                        // The listener was removed when the load started and is attached again
                        // only after setSelection, so the restore itself does not re-filter
                        // through this listener.
                        categoryAdapter?.updateItems(items)
                        requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).setSelection(selectedidx)
                        setCategoryLoading(false)
                        requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).setOnItemSelectedEvenIfUnchangedListener(this)
                    },
                    {
                        // On an error the loading state ends and the listener comes back, but the
                        // spinner keeps its old items.
                        setCategoryLoading(false)
                        requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).setOnItemSelectedEvenIfUnchangedListener(this)
                    },
                    {
                        javaClass.simpleName
                    },
                    {
                        javaClass.simpleName
                        // The onSubscribe callback runs before any result, removing the listener
                        // and showing the progress bar for the whole load.
                        requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).setOnItemSelectedEvenIfUnchangedListener(null)
                        setCategoryLoading(true)
                    })
        }
    }

    /**
     * The spinner position is read again instead of using position, so the value always comes from
     * the same lookup as every other filter call.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        filterPasswords(getSelectedCategoryId())
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Outside the password view the spinner goes back to its first entry, and then the list is
     * shown with the current category and search term.
     */
    override fun onDone() {
        if(!isEntriesTabSelected()) {
            requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).setSelection(0)
        }
        getPasswordDataFragment()?.showPasswords(getSelectedCategoryId(), searchBoxView?.getSearchTerm())
    }

    override fun onCategorySelected(categoryId: Int, position: Int) {
        // selecting another position triggers the filter through the spinner listener
        if(requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).selectedItemPosition != position) {
            requireView().findViewById<ReselectSpinner>(ResourceIds.spinCategory).setSelection(position)
        } else {
            // Selecting the position that is already selected fires no spinner change, so the
            // filter is applied directly.
            filterPasswords(categoryId)
        }
    }

    @SuppressLint("CheckResult")
    fun initDataChangeListener() {
        // Any earlier subscription is cancelled first, so repeated calls never stack listeners.
        disposeDataChangeListener()
        App.getInstance().getChanges()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
            {
                // The change type is the second value of each pair; types 0, 1, 2 and 5 reload the
                // password side, type 4 reloads the notes, and any other type is ignored.
                val changeType = it.second
                if(changeType == 0
                    || changeType == 1
                    || changeType == 2
                    || changeType == 5) {
                    if(it.second == 1) {
                        // Only type 1 reloads the spinner's own categories, besides the child
                        // list's categories.
                        loadCategories()
                    }
                    getPasswordDataFragment()?.loadCategories()
                    getPasswordDataFragment()?.loadPasswords(getSelectedCategoryId(), searchBoxView?.getSearchTerm())
                } else if(changeType == 4) {
                    // The notes reload only if the notes tab is the one showing; otherwise
                    // findSearchFragment returns null and nothing happens.
                    findSearchFragment()?.loadNotes(searchBoxView?.getSearchTerm())
                }
            },
            {

            },
            {

            },
            {
                dataChangeDisposable = it
            })
    }

    /**
     * Safe to call repeatedly; after the first call the field is null and the call does nothing.
     */
    fun disposeDataChangeListener() {
        dataChangeDisposable?.dispose()
        dataChangeDisposable = null
    }

    override fun onSelectionModeChanged(selecting: Boolean) {
        // In selection mode the category row appears only when categories are enabled, and the
        // label is always hidden.
        if(selecting) {
            if(AppSettings.Accessors.getShowCategories(activity)) {
                requireView().findViewById<ConstraintLayout>(ResourceIds.categoryContainer).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(ResourceIds.categoryContainer).visibility = View.GONE
            }
            requireView().findViewById<TextView>(ResourceIds.categoriesLabel).visibility = View.GONE
        } else {
            // Outside selection mode the row is hidden and the label stays visible only in split
            // screen.
            if(AppSettings.Accessors.getSplitScreen(activity)) {
                // set it visible
                requireView().findViewById<TextView>(ResourceIds.categoriesLabel).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(ResourceIds.categoriesLabel).visibility = View.GONE
            }
            requireView().findViewById<ConstraintLayout>(ResourceIds.categoryContainer).visibility = View.GONE
        }
    }

    override fun onEnabledChanged(enabled: Boolean) {
        // The search menu item and the active search box are never offered together: enabling the
        // box hides the item.
        requireView().findViewById<Toolbar>(ResourceIds.toolbar).menu.findItem(R.id.menu_search).isVisible = !enabled
        if(enabled) {
            // Enabling moves focus to the search field; disabling hides the keyboard.
            ActivityDismisser.focus(searchBoxView?.findViewById<EditText>(ResourceIds.editSearch), activity)
        } else {
            ActivityDismisser.hideKeyboard(activity, activity)
        }
    }

    override fun onArchiveEntry(entry: PasswordEntry) {
        (activity as? MainActivity)?.onArchivePasswordEntry(entry)
    }
}
