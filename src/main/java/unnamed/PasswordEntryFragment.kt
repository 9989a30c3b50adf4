/*
 * Shows one password entry in a two-page pager (data and history) under a header, and offers
 * toolbar actions on it. loadPasswordEntry finds the entry in the global entry list on the io
 * scheduler and reloads it if it has changes. Back on the main thread it makes the entry App's
 * current entry, fills the header and builds a fresh pager adapter. The six menu actions
 * (favorite, archive, clear history, copy, edit, delete) all act on App's current entry, and each
 * returns early while the shared isBusy flag is set; loading sets that flag too. A change-stream
 * subscription set up in onViewCreated either reloads the entry or reports copies, deletions and
 * archiving to the host through EntryActionListener.
 */
package unnamed

import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import unnamed.DatabaseHelper
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.main.DataFragment
import com.obteren.passwordsafe.passwordentry.PasswordEntryOverflowService
import com.obteren.passwordsafe.ui.views.BaseActivity
import java.text.DateFormat
import java.util.concurrent.Callable
import kotlinx.android.synthetic.main.fragment_password_entry_view.*

class PasswordEntryFragment : Fragment(), Toolbar.OnMenuItemClickListener, BottomNavigationView.OnNavigationItemSelectedListener,
    ViewPager.OnPageChangeListener {

    // In split-screen mode this is the activity's content view, otherwise the fragment's
    // coordinator layout. It is null when there is no activity or no view.
    private val anchorView: View?
        get() = if (AppSettings.Accessors.getSplitScreen(context)) {
            activity?.findViewById(R.id.content)
        } else {
            coordinatorLayout
        }

    // onCreate sets this from the "entry_id" argument, or to -1 when there are no arguments. Loads
    // only look up ids above -1, and the change listener compares events against this value.
    var entryId: Int = 0
    private var pagerAdapter: PasswordEntryPagerAdapter? = null
    private var selectedMenuItem: MenuItem? = null
    // Holds the running load. It is disposed before each new load and in onDestroyView, so a stale
    // result cannot overwrite a newer one or touch a destroyed view.
    private var loadDisposable: Disposable? = null

    private var callbacks: EntryActionListener? = null
    private var progressDialog: ProgressDialog? = null
    private var confirmDialog: AlertDialog? = null
    private var dataChangeDisposable: Disposable? = null
    // Shared gate. setLoadingState sets it while loading, and the favorite, archive and copy
    // actions set it while their tasks run. Every menu action, showOverflowWindow and
    // updateMenuVisibility return early while it is true.
    private var isBusy: Boolean = false

    // Sets the busy state and drops the pager adapter first, then runs the lookup off the main
    // thread. When the lookup yields nothing, the subscriber skips all its work, including the
    // setLoadingState(false) call.
    fun loadPasswordEntry() {
        setLoadingState(true)
        loadDisposable?.dispose()
        loadDisposable = Observable.fromCallable(Callable {
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(activity, "PasswordEntry_View_Fragment, doInBackground, entryID: $entryId, passwordList = ${App.getInstance().getEntryList()}")
            }

            var entry: PasswordEntry? = null

            // An id of 0 is still looked up; only -1 and below skip the lookup.
            if (this.entryId > -1) {
                try {
                    // findById returns null when the id is not in the list, so entry stays null
                    // and the placeholder is emitted.
                    entry = App.getInstance().getEntryList()?.findById(this.entryId)
                    entry?.let {
                        // The entry is reloaded from the database only when it reports changes.
                        // Images and the elements' strength scores are refreshed on every load.
                        if (it.hasChanges()) {
                            it.reload(DatabaseHelper.getInstance(context?.applicationContext), context)
                        }

                        it.images?.loadFromDatabase(it.entryId, context, DatabaseHelper.getInstance(context?.applicationContext))
                        it.elements?.computeStrengthScores()
                    }
                } catch (ex: Exception) {
                    // Errors are logged only when isUnsupported() is true. In either case the
                    // placeholder below is emitted.
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(activity, Log.getStackTraceString(ex))
                    }
                }
            }

            // RxJava 2 treats a null from fromCallable as an error, so this placeholder with id -1
            // keeps the stream emitting. The subscriber then ignores it because its id is not
            // above -1.
            entry ?: PasswordEntry(-1, null, null, null, null, null, false, null)
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { data: PasswordEntry? ->
            if (!isAdded) {
                return@subscribe
            }

            // Only real entries (id above -1) become App's current entry.
            if (data != null && data.entryId > -1 && this.activity != null) {
                App.getInstance().setCurrentEntry(data)
                // The subscriber already runs on the main thread, and Activity.runOnUiThread runs
                // the block immediately on that thread.
                this.activity?.runOnUiThread {
                    try {
                        // Because the current entry was just set to data, this reduces to
                        // data.hasUsableUrl(): the overflow button shows only for entries with a
                        // usable URL.
                        if (App.getInstance().getCurrentEntry() != null && (App.getInstance().getCurrentEntry() == null || data.hasUsableUrl())) {
                            overflowWindow?.visibility = View.VISIBLE
                        } else {
                            overflowWindow?.visibility = View.GONE
                        }

                        extendedHeaderTitle?.text = data.getTitle()

                        data.updateTimestamp?.let {
                            // Uses SHORT date and SHORT time in the default locale. When there is
                            // no timestamp, the subtitle shows "-" instead.
                            val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            extendedHeaderSubtitle?.text = String.format(getString(R.string.PasswordEntry_Last_Updated), df.format(it.time))
                        } ?: run {
                            extendedHeaderSubtitle?.text = String.format(getString(R.string.PasswordEntry_Last_Updated), "-")
                        }

                        // Behavior 1 is
                        // FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT. A new
                        // adapter is created on every load because setLoadingState removed the old
                        // one.
                        pagerAdapter = PasswordEntryPagerAdapter(childFragmentManager, 1)
                        pager?.adapter = this.pagerAdapter
                        // The limit equals the page count of 2, so both pages stay alive. The 2
                        // fallback applies only if the adapter is null.
                        pager?.offscreenPageLimit = pagerAdapter?.count ?: 2
                        tabs?.isClickable = true
                        // This must come before updateMenuVisibility, which returns early while
                        // isBusy is true.
                        setLoadingState(false)

                        updateMenuVisibility(data)
                        refreshToolbarFavorite()
                    } catch (ex: Exception) {
                        if (AppSettings.Accessors.isUnsupported()) {
                            DebugLog.log(activity, Log.getStackTraceString(ex))
                        }
                    }
                }
            }
        }
    }

    private fun toggleFavorite() {
        if (isBusy) {
            return
        }

        // Set before the save starts so a second tap cannot launch another. Only the completion
        // callback clears it, or the lack of an entry to save.
        isBusy = true
        progressDialog?.dismiss()

        App.getInstance().getCurrentEntry()?.let {
            // The flipped flag is saved. For example, a non-favorite entry is saved with true, and
            // the completion callback redraws the filled icon and releases isBusy.
            progressDialog = DatabaseTasks.saveEntryWithCompletion(it, !it.favorite, activity, DatabaseHelper.getInstance(activity?.applicationContext)) {
                refreshToolbarFavorite()
                isBusy = false
            }
        } ?: run { isBusy = false }
    }

    private fun archiveEntry() {
        if (isBusy) {
            return
        }

        App.getInstance().getCurrentEntry()?.let {
            // Entries with id 0 or below are silently ignored, and isBusy is left false.
            if (it.entryId > 0 && activity != null) {
                isBusy = true
                progressDialog?.dismiss()
                progressDialog = DatabaseTasks.startProOnlyEntryTask(it, activity, DatabaseHelper.getInstance(activity?.applicationContext), anchorView)
                // Without premium no task starts, so the screen stays usable.
                if (progressDialog == null) isBusy = false
            }
        }
    }

    // Requires pro status. It asks for confirmation, then deletes the entry's password history
    // inside one database transaction.
    private fun confirmClearHistory() {
        if (isBusy) {
            return
        }

        if (PremiumStatus.Companion.isPro()) {
            App.getInstance().getCurrentEntry()?.let {
                if (it.entryId > 0 && activity != null) {
                    val builder = AlertDialog.Builder(requireActivity())

                    builder.setTitle(resources.getString(R.string.ConfirmDeletionHeader))
                    builder.setMessage(resources.getString(R.string.ConfirmDeletionHistoryMessage))
                    builder.setCancelable(true)

                    builder.setPositiveButton(resources.getString(R.string.DELETE), DialogInterface.OnClickListener { _, _ ->
                        val db = DatabaseHelper.getInstance(requireActivity().applicationContext)

                        // The history delete and the success mark share one transaction. If
                        // deleteHistory throws, endTransaction in finally closes the transaction
                        // without it being marked successful, so SQLite rolls it back.
                        db.database?.beginTransaction()
                        try {
                            PasswordHistoryStore().deleteHistory(it.entryId, db)
                            db.database?.setTransactionSuccessful()
                            // This line is reached only when deleteHistory did not throw.
                            refreshHistoryTabIfVisible()
                        } catch (ex: Exception) {
                            if (AppSettings.Accessors.isUnsupported()) {
                                DebugLog.log(activity, Log.getStackTraceString(ex))
                            }
                        } finally {
                            db.database?.endTransaction()
                        }
                    })

                    builder.setNegativeButton(resources.getString(R.string.CANCEL), CancelClickListener)

                    // Any earlier confirmation is dismissed before the reference is replaced. That
                    // way at most one dialog is tracked, and onDestroy can dismiss it.
                    confirmDialog?.dismiss()
                    confirmDialog = builder.create()
                    confirmDialog?.show()
                }
            }
        } else {
            // Non-pro users get a message instead of the dialog.
            Toasts.showMessage(this, anchorView, R.string.PasswordEntry_Cant_Create_Element_NonPro, true)
        }
    }

    // Does nothing until the entry list is loaded. onEntryCopied is called from the change
    // listener's first == 6 branch, not from here.
    private fun copyEntry() {
        if (isBusy) {
            return
        }

        val currentList = App.getInstance().getEntryList()

        if (currentList != null) {
            App.getInstance().getCurrentEntry()?.let { copyFromEntry ->
                if (activity != null) {
                    isBusy = true
                    progressDialog?.dismiss()
                    progressDialog = DatabaseTasks.copyEntry(copyFromEntry.entryId, activity)
                }
            }
        }
    }

    private fun confirmDeleteEntry() {
        if (isBusy) {
            return
        }

        val data = App.getInstance().getCurrentEntry()

        // Only ids above 0 can be deleted. Anything else, or a missing activity, shows a notice
        // instead.
        if (data != null && data.entryId > 0 && activity != null) {
            val builder = AlertDialog.Builder(requireActivity())

            builder.setTitle(resources.getString(R.string.ConfirmDeletionHeader))
            builder.setMessage(resources.getString(R.string.ConfirmDeletionEntryMessage))
            builder.setCancelable(true)

            builder.setPositiveButton(resources.getString(R.string.DELETE), DialogInterface.OnClickListener { _, _ ->
                progressDialog?.dismiss()
                // The listener reports deletion to the host when an event matches this entryId
                // with second == 0 and first equal to 2 or 3.
                progressDialog = DatabaseTasks.deleteEntryById(data.entryId, activity, DatabaseHelper.getInstance(context))
            })
            builder.setNegativeButton(resources.getString(R.string.CANCEL), DismissClickListener)

            confirmDialog?.dismiss()
            confirmDialog = builder.create()
            confirmDialog?.show()
        } else {
            Toasts.showNotice(this, anchorView, R.string.PasswordEntry_Not_Deletable)
        }
    }

    private fun startEdit() {
        if (isBusy) {
            return
        }

        callbacks?.onEditClicked()
    }

    // InlinedApi is suppressed because ACTION_MANAGE_OVERLAY_PERMISSION exists only from API 23,
    // and its use is guarded by the version check below.
    @SuppressLint("InlinedApi")
    fun showOverflowWindow() {
        if (isBusy) {
            return
        }

        // From Android M on, drawing over other apps needs the overlay permission. Without it, the
        // message's action opens the permission settings for this package.
        if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M)) {
            if (!PermissionChecks.Companion.hasOverlayPermission(activity)) {
                Toasts.showWithAction(this, anchorView, R.string.Permission_Denied_SysAlert, R.string.Change) {
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity?.packageName))
                    startActivity(intent)
                }
            } else {
                startOverflowService()
            }
        } else {
            startOverflowService()
        }
    }

    // Starts the overflow service for the current entry when its id is above 0. It passes the
    // entry id and the theme's colorPrimary as extras.
    private fun startOverflowService() {
        val data = App.getInstance().getCurrentEntry()

        if (data != null && data.entryId > 0) {
            var headerColor: Int? = null

            val a = activity?.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))

            a?.let {
                // TRANSPARENT is used when the theme does not define colorPrimary.
                headerColor = it.getColor(0, Color.TRANSPARENT)
                // A TypedArray must be recycled after use.
                it.recycle()
            }

            val serviceIntent = Intent(activity, PasswordEntryOverflowService::class.java)

            serviceIntent.putExtra("entry_id", data.entryId)
            // headerColor stays null when there is no activity to read the theme from.
            serviceIntent.putExtra("header_color", headerColor)

            activity?.apply {
                // Stopping first makes the service start anew, rather than giving a running
                // instance a second start.
                stopService(serviceIntent)
                startService(serviceIntent)
            }
        }
    }

    override fun onAttach(context: Context) {
        // callbacks stays null when the host does not implement the interface; every use is
        // safe-called.
        callbacks = context as? EntryActionListener
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This clears the background drawable of the host activity's whole window, not just this
        // fragment's area.
        activity?.window?.setBackgroundDrawable(null)
        // A missing argument gives -1, which makes loadPasswordEntry skip the lookup.
        entryId = if (arguments != null) {
            arguments!!.getInt("entry_id", -1)
        } else {
            -1
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // In split-screen mode the menu lives on the fragment's own toolbar (see onViewCreated),
        // so the options menu is inflated only otherwise.
        if (isAdded && activity != null && !AppSettings.Accessors.getSplitScreen(activity)) {
            inflater.inflate(R.menu.options_menu_edit_entry, menu)
            // Passing null makes updateMenuVisibility fall back to App's current entry.
            updateMenuVisibility(null)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password_entry_view, container, false)
    }

    // Dismissing both dialogs here keeps them from leaking the activity window after destruction.
    override fun onDestroy() {
        confirmDialog?.dismiss()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    // The view can be recreated while the fragment lives on. Listeners and the adapter are
    // detached here, and onViewCreated attaches them again.
    override fun onDestroyView() {
        disposeDataChangeListener()
        // Disposing the load stops a late result from writing into views that no longer exist.
        loadDisposable?.dispose()
        pager?.removeOnPageChangeListener(this)
        pager?.adapter = null
        tabs?.setOnNavigationItemSelectedListener(null)
        pagerAdapter = null

        super.onDestroyView()
    }

    override fun onDetach() {
        callbacks = null
        super.onDetach()
    }

    // Handles clicks on the split-screen toolbar. The ids map to the same actions as in
    // onOptionsItemSelected.
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_favorize -> {
                toggleFavorite()
                return true
            }
            R.id.menu_archive -> {
                archiveEntry()
                return true
            }
            R.id.menu_clear -> {
                confirmClearHistory()
                return true
            }
            R.id.menu_copy -> {
                copyEntry()
                return true
            }
            R.id.menu_edit -> {
                startEdit()
                return true
            }
            R.id.menu_delete -> {
                confirmDeleteEntry()
                return true
            }
        }

        return false
    }

    // Handles the action-bar menu outside split-screen mode. Unhandled ids, such as home/up, go to
    // super.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_favorize -> {
                toggleFavorite()
                return true
            }
            R.id.menu_archive -> {
                archiveEntry()
                return true
            }
            R.id.menu_clear -> {
                confirmClearHistory()
                return true
            }
            R.id.menu_copy -> {
                copyEntry()
                return true
            }
            R.id.menu_edit -> {
                startEdit()
                return true
            }
            R.id.menu_delete -> {
                confirmDeleteEntry()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Acts on App's current entry, which the load started in onViewCreated may not have
        // replaced yet.
        App.getInstance().getCurrentEntry()?.detachImages(false)
        super.onResume()
    }

    // Sets up the toolbar, wires tabs and pager, then starts the first load and the change
    // subscription.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val isSplitScreen = AppSettings.Accessors.getSplitScreen(activity)

        if (!isSplitScreen) {
            (activity as? BaseActivity)?.apply {
                // The fragment's toolbar becomes the action bar. The title is left blank because
                // the header shows the entry title.
                setSupportActionBar(this@PasswordEntryFragment.toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeButtonEnabled(true)
                supportActionBar?.setTitle("")
            }

            setHasOptionsMenu(true)
        } else {
            toolbar.apply {
                inflateMenu(R.menu.options_menu_edit_entry)
                setOnMenuItemClickListener(this@PasswordEntryFragment)
            }
        }

        // In split-screen mode the header height matches the header of the data fragment shown
        // beside it.
        if (AppSettings.Accessors.getSplitScreen(activity)) {
            val dataFragment = (activity?.supportFragmentManager?.findFragmentById(R.id.dataFragmentSplit) as? DataFragment)

            if (dataFragment != null) {
                val headerHeight = dataFragment.getHeaderHeight()
                headerView.minimumHeight = headerHeight
            }
        }

        tabs.setOnNavigationItemSelectedListener(this)
        pager.addOnPageChangeListener(this)

        overflowWindow.setOnClickListener {
            showOverflowWindow()
        }

        CategoryRepository.Companion.load(activity)

        loadPasswordEntry()

        initDataChangeListener()
    }

    // Maps the two tabs to pages 0 and 1. Returning false leaves the item unchecked here;
    // onPageSelected checks it once the page changes.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_nav_data -> {
                pager?.setCurrentItem(0, true)
            }
            R.id.action_nav_history -> {
                pager?.setCurrentItem(1, true)
            }
        }

        return false
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    // Swipes and tab taps both end here. It unchecks the previous item (item 0 on the first call)
    // and checks the item at the new position.
    override fun onPageSelected(position: Int) {
        if (selectedMenuItem != null) {
            selectedMenuItem?.isChecked = false
        } else {
            tabs.menu.getItem(0).isChecked = false
        }

        if (tabs.menu.getItem(position) != null) {
            tabs.menu.getItem(position)?.isChecked = true
            selectedMenuItem = tabs.menu.getItem(position)
        }
    }

    // Removing the adapter while loading drops the old pages. The load result installs a new
    // adapter.
    private fun setLoadingState(loading: Boolean) {
        this.isBusy = loading
        progressIndicator?.visibility = if (loading) View.VISIBLE else View.GONE

        if (this.isBusy) {
            pager?.adapter = null
        }
    }

    // Archived entries hide the fragment's whole options menu. Ids of 0 and below, or a missing
    // activity, leave visibility unchanged.
    private fun updateMenuVisibility(passwordEntryIn: PasswordEntry?) {
        if (isBusy) {
            return
        }

        val data = passwordEntryIn ?: App.getInstance().getCurrentEntry()

        if (data != null && data.entryId > 0 && activity != null) {
            setMenuVisibility(!data.archived)
        }
    }

    // Chooses the filled or bordered icon from the current entry's favorite flag. The item is made
    // visible even when there is no context or entry.
    private fun refreshToolbarFavorite() {
        val ctx = context

        if (ctx != null) {
            App.getInstance().getCurrentEntry()?.also {
                toolbar?.menu?.findItem(R.id.menu_favorize)?.apply {
                    icon = ContextCompat.getDrawable(ctx, if (it.favorite) {
                        R.drawable.ic_action_favorite_filled_dark
                    } else {
                        R.drawable.ic_action_favorite_bordered_dark
                    })
                }
            }
        }

        toolbar?.menu?.findItem(R.id.menu_favorize)?.apply {
            isVisible = true
        }
    }

    // The field is nulled after disposal, so repeated calls are harmless.
    fun disposeDataChangeListener() {
        dataChangeDisposable?.dispose()

        dataChangeDisposable = null
    }

    // Relies on getItemPosition returning POSITION_NONE, so notifyDataSetChanged makes the pager
    // rebuild its pages.
    private fun refreshHistoryTabIfVisible() {
        pagerAdapter?.refreshHistoryPage()
    }

    // CheckResult is suppressed because the returned Disposable is ignored. The onSubscribe
    // consumer stores it in dataChangeDisposable instead.
    @SuppressLint("CheckResult")
    fun initDataChangeListener() {
        // Removes any earlier subscription so that repeated calls do not stack listeners.
        disposeDataChangeListener()

        // Listen for changes to data repository
        App.getInstance().getChanges()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Traced from the branch conditions: (2, 0, entryId) or (3, 0, entryId) calls
                // onEntryDeletedOrArchived; (6, 0, 42) calls onEntryCopied(42) and clears the
                // current entry; any event with second 1, 2 or 3 reloads. The first branch wins,
                // so (6, 0, entryId) does nothing.
                if (it.third != null && it.third!! == entryId && it.second == 0) {
                    if (it.first == 2 || it.first == 3) {
                        callbacks?.onEntryDeletedOrArchived()
                    }
                } else if (it.first == 6 && it.second == 0 && it.third != null) {
                    // This local shadows the entryId field; it is the id carried by the event.
                    val entryId = it.third!!
                    App.getInstance().setCurrentEntry(null)
                    callbacks?.onEntryCopied(entryId)
                } else if (it.second == 2 || it.second == 1 || it.second == 3) {
                    // Reloads for any event with second 1, 2 or 3, whatever entry id it carries.
                    loadPasswordEntry()
                }
            }, IgnoreErrorConsumer, NoOpAction, Consumer {
                dataChangeDisposable = it
            })
    }

    companion object {
        /**
         * Stores the id under "entry_id", the key onCreate reads back.
         */
        fun newInstance(entryId: Int): PasswordEntryFragment {
            val f = PasswordEntryFragment()

            val args = Bundle()
            args.putInt("entry_id", entryId)
            f.arguments = args

            return f
        }
    }

    // Passing an error consumer keeps RxJava from raising an unhandled error. An error still ends
    // the subscription.
    object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(ignore: Throwable) {

        }
    }

    object NoOpAction : Action {
        override fun run() {

        }
    }

    // No operation
    object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }

    // AlertDialog dismisses itself when a button is clicked, so an empty listener is enough.
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }

    // Two fixed pages: 0 is the data page and 1 is the history page. Any other position also
    // yields a data page.
    class PasswordEntryPagerAdapter(fm: FragmentManager, behavior: Int): FragmentStatePagerAdapter(fm, behavior) {
        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    PasswordEntryDataFragment()
                }
                1 -> {
                    PasswordEntryHistoryFragment()
                }
                else -> PasswordEntryDataFragment()
            }
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE. It makes every notifyDataSetChanged discard the
         * existing pages and recreate them through getItem.
         */
        override fun getItemPosition(obj: Any): Int {
            return -2
        }

        /**
         * notifyDataSetChanged, combined with POSITION_NONE, makes the pager replace the history
         * page it shows.
         */
        fun refreshHistoryPage() {
            (getItem(1) as? PasswordEntryHistoryFragment)?.loadHistory()
            notifyDataSetChanged()
        }
    }

    // The host activity implements this interface. When it does not, onAttach leaves callbacks
    // null and these events are dropped.
    interface EntryActionListener {
        fun onEntryCopied(newEntryId: Int)
        fun onEntryDeletedOrArchived()
        fun onEditClicked()
    }
}
