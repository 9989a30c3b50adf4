/*
 * Computes statistics over the values of all password-type fields in the app's entry list and
 * shows them, along with a sortable ranking, in a fragment. The fragment fetches the catalog and
 * entry list from App.getInstance() each time and tallies how often each distinct value occurs.
 * updateStatistics writes the totals, length figures and progress bars. updateRanking re-tallies
 * the values, sorts them by the key chosen in the spinner, and hands them to a
 * StatisticsRankingAdapter in a bottom sheet. Selecting a ranking row calls showUsageDialog, which
 * lists the entries that hold that value.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obteren.passwordsafe.huawei.R
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList

/**
 * The spinner reports selections to onItemSelected and the ranking adapter reports clicks to
 * showUsageDialog, both through this instance.
 */
class PasswordStatisticsFragment : Fragment(), AdapterView.OnItemSelectedListener, OnRankingSelectedListener {
    /**
     * Once true, updateStatistics sets the figures without animation. It is set 1000 ms after the
     * first full display.
     */
    private var delayElapsed: Boolean = false
    /**
     * Holds the single usage dialog that is open. It is replaced in showUsageDialog and dismissed
     * in onDestroyView so that no dialog outlives the fragment's view.
     */
    private var passwordDialog: AlertDialog? = null

    /**
     * Created only once per fragment instance, so it survives view recreation; onViewCreated
     * attaches it to each new RecyclerView and sets its listener again.
     */
    private var rankingAdapter: StatisticsRankingAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_statistics_passwordentries, container, false)
    }

    /**
     * Dismisses the usage dialog before the view goes away, so its window is not left attached to
     * a destroyed view.
     */
    override fun onDestroyView() {
        passwordDialog?.dismiss()
        super.onDestroyView()
    }

    @SuppressLint("DefaultLocale")
    fun updateStatistics() {
        val elementCatalog: Catalog? = App.getInstance().catalog
        val passwordEntries: PasswordEntryList? = App.getInstance().entryList
        // Nothing is computed or shown without both the catalog and the entry table.
        if (elementCatalog == null || passwordEntries == null) {
            //invalid state, early out
            return
        }
        // -1 marks min and max as unset, and they stay -1 when no password values exist, which
        // makes the display show "-".
        var totalPasswordsInUse = 0
        var minPasswordLength = -1
        var averagePasswordLength = 0.0f
        var maxPasswordLength = -1

        var repeatingPasswordCount = 0

        // Maps each distinct password value to the number of fields that hold it. Identical values
        // in different entries share one key.
        val countByValue = HashMap<String, Int>()
        for (pwEntry in passwordEntries.entries) {
            for (account: Account in pwEntry.elements.getElements()) {
                val element = elementCatalog.findById(account.getElementId())
                // Skips fields whose element id is not found in the catalog as well as fields not
                // flagged as password fields.
                if (element?.isHandleAsPasswordField != true) {
                    continue
                }

                val accountValue = account.getValue()
                countByValue[accountValue] = (countByValue[accountValue] ?: 0).plus(1)
            }
        }

        // Worked example: values "abc", "abc" and "hello" give {abc=2, hello=1}. That yields 2
        // distinct values, 1 repeating value (abc) and a total of 3 in use.
        val passwordsInUse = countByValue.size
        for (value in countByValue.values) {
            if (value > 1) {
                repeatingPasswordCount++
            }
            totalPasswordsInUse += value
        }

        // Min and max are taken over distinct values. The average is weighted by usage, so for the
        // example above it is (3*2 + 5*1) / 3 ≈ 3.67.
        for ((password, usageCount) in countByValue) {
            if (password.length < minPasswordLength || minPasswordLength == -1) {
                minPasswordLength = password.length
            }
            if (password.length > maxPasswordLength || maxPasswordLength == -1) {
                maxPasswordLength = password.length
            }
            averagePasswordLength += password.length * usageCount
        }

        try {
            // With no password values this is 0.0f / 0, which gives NaN rather than throwing. NaN
            // fails the "> -1" checks below, so the average shows "-".
            averagePasswordLength /= totalPasswordsInUse

            // Before delayElapsed is set, the figures go through FieldHelper. Each progress bar
            // gets its max before its progress so the new value is not clamped by an older,
            // smaller max.
            if (!delayElapsed) {
                // passwordEntries.size counts every entry, including entries with no password
                // field.
                FieldHelper.setIntText(view?.findViewById(ResourceIds.tvStatNumberPasswords), passwordEntries.size)
                FieldHelper.setIntText(view?.findViewById(ResourceIds.tvStatNumberPasswordsInUse), totalPasswordsInUse)
                if(view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberRepeatingPasswords) != null) {
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberRepeatingPasswords)?.max = totalPasswordsInUse
                }
                if(view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberUniquePasswords) != null) {
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberUniquePasswords)?.max = totalPasswordsInUse
                }
                if(view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberPasswordsInUse) != null) {
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberPasswordsInUse)?.max = totalPasswordsInUse
                }
                FieldHelper.setIntProgress(view?.findViewById(ResourceIds.pbStatNumberPasswordsInUse), totalPasswordsInUse)
                FieldHelper.setIntText(view?.findViewById(ResourceIds.tvStatNumberRepeatingPasswords), repeatingPasswordCount)
                FieldHelper.setIntProgress(view?.findViewById(ResourceIds.pbStatNumberRepeatingPasswords), repeatingPasswordCount)
                FieldHelper.setIntText(view?.findViewById(ResourceIds.tvStatNumberUniquePasswords), passwordsInUse)
                FieldHelper.setIntProgress(view?.findViewById(ResourceIds.pbStatNumberUniquePasswords), passwordsInUse)
                // minPasswordLength stays -1 only when countByValue is empty.
                if (minPasswordLength > -1) {
                    FieldHelper.setIntText(view?.findViewById(ResourceIds.tvStatPasswordLengthMin), minPasswordLength)
                } else {
                    if(view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMin) != null) {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMin)?.text = "-"
                    }
                }
                // This is false only when the average is NaN, that is, when there are no password
                // values.
                if (averagePasswordLength > -1) {
                    FieldHelper.setFloatText(view?.findViewById(ResourceIds.tvStatPasswordLengthAvg), averagePasswordLength)
                } else {
                    if(view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthAvg) != null) {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthAvg)?.text = "-"
                    }
                }
                if (maxPasswordLength > -1) {
                    FieldHelper.setIntText(view?.findViewById(ResourceIds.tvStatPasswordLengthMax), maxPasswordLength)
                } else {
                    if(view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMax) != null) {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMax)?.text = "-"
                    }
                }

                //mark the first display as done after a short delay
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    // Each call made before the flag flips posts another runnable. Every one of
                    // them only sets the flag to true.
                    override fun run() {
                        delayElapsed = true
                    }
                }, 1000)
            } else {
                // Here the values are written directly with setText and setProgress. Each bar's
                // max is again set before its progress.
                if(view?.findViewById<TextView?>(ResourceIds.tvStatNumberPasswords) != null) {
                    view?.findViewById<TextView?>(ResourceIds.tvStatNumberPasswords)?.text = passwordEntries.size.toString()
                }
                if(view?.findViewById<TextView?>(ResourceIds.tvStatNumberPasswordsInUse) != null) {
                    view?.findViewById<TextView?>(ResourceIds.tvStatNumberPasswordsInUse)?.text = totalPasswordsInUse.toString()
                }
                if(view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberRepeatingPasswords) != null) {
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberRepeatingPasswords)?.max = totalPasswordsInUse
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberRepeatingPasswords)?.progress = repeatingPasswordCount
                }
                if(view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberUniquePasswords) != null) {
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberUniquePasswords)?.max = totalPasswordsInUse
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberUniquePasswords)?.progress = passwordsInUse
                }
                if(view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberPasswordsInUse) != null) {
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberPasswordsInUse)?.max = totalPasswordsInUse
                    // The in-use bar always has progress equal to its max, so it is shown full
                    // whenever there are any password values.
                    view?.findViewById<ProgressBar?>(ResourceIds.pbStatNumberPasswordsInUse)?.progress = totalPasswordsInUse
                }
                if(view?.findViewById<TextView?>(ResourceIds.tvStatNumberRepeatingPasswords) != null) {
                    view?.findViewById<TextView?>(ResourceIds.tvStatNumberRepeatingPasswords)?.text = repeatingPasswordCount.toString()
                }
                if(view?.findViewById<TextView?>(ResourceIds.tvStatNumberUniquePasswords) != null) {
                    view?.findViewById<TextView?>(ResourceIds.tvStatNumberUniquePasswords)?.text = passwordsInUse.toString()
                }
                if(view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMin) != null) {
                    if (minPasswordLength > -1) {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMin)?.text = minPasswordLength.toString()
                    } else {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMin)?.text = "-"
                    }
                }
                if(view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthAvg) != null) {
                    if (averagePasswordLength > -1) {
                        // Uses the default locale, so 3.6666 becomes "3.67", or "3,67" where the
                        // locale uses a decimal comma.
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthAvg)?.text = String.format("%.2f", averagePasswordLength)
                    } else {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthAvg)?.text = "-"
                    }
                }
                if(view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMax) != null) {
                    if (maxPasswordLength > -1) {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMax)?.text = maxPasswordLength.toString()
                    } else {
                        view?.findViewById<TextView?>(ResourceIds.tvStatPasswordLengthMax)?.text = "-"
                    }
                }
            }
            // Runs inside the try, so a NullPointerException raised while building the ranking is
            // handled by the catch below.
            updateRanking()
        } catch (e: NullPointerException) {
            // The stack trace is written to DebugLog only when
            // AppSettings.Accessors.isUnsupported() returns true; otherwise the exception is
            // dropped silently.
            if (AppSettings.Accessors.isUnsupported()) {
                DebugLog.log(activity, Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Rebuilds the same value-to-count map as updateStatistics, sorts it by the spinner's key, and
     * pushes it to the adapter. The context check comes first because resources throws when the
     * fragment is not attached.
     */
    private fun updateRanking() {
        val elementCatalog: Catalog? = App.getInstance().catalog
        val passwordEntries: PasswordEntryList? = App.getInstance().entryList
        if (elementCatalog == null || passwordEntries == null || context == null) {
            //invalid state, early out
            return
        }
        // sortedPasswords stays null if the selected key matches none of the four constants, and
        // that null is passed to the adapter unchanged.
        val allAccounts = HashMap<String, Int>()
        var sortedPasswords: HashMap<String, Int>? = null
        for (pwEntry in passwordEntries.entries) {
            for (account: Account in pwEntry.elements.getElements()) {
                val element = elementCatalog.findById(account.getElementId())
                if (element?.isHandleAsPasswordField != true) {
                    continue
                }

                val accountValue = account.getValue()
                allAccounts[accountValue] = (allAccounts[accountValue] ?: 0).plus(1)
            }
        }
        // The key comes from R.array.Statistics_Ranking_Sort_Values at the spinner's selected
        // position. The spinner itself shows R.array.Statistics_Ranking_Sort, so the two arrays
        // must list their items in the same order.
        if(resources.getStringArray(R.array.Statistics_Ranking_Sort_Values)[requireView().findViewById<Spinner>(ResourceIds.spinSortBy).selectedItemPosition] == "LENGTH_ASC") {
            sortedPasswords = sortByLength(allAccounts, "ASC")
        }else {
            if(resources.getStringArray(R.array.Statistics_Ranking_Sort_Values)[requireView().findViewById<Spinner>(ResourceIds.spinSortBy).selectedItemPosition] == "LENGTH_DESC") {
                sortedPasswords = sortByLength(allAccounts, "DESC")
            }else {
                if(resources.getStringArray(R.array.Statistics_Ranking_Sort_Values)[requireView().findViewById<Spinner>(ResourceIds.spinSortBy).selectedItemPosition] == "USAGE_ASC") {
                    sortedPasswords = sortByUsage(allAccounts, "ASC")
                }else {
                    if(resources.getStringArray(R.array.Statistics_Ranking_Sort_Values)[requireView().findViewById<Spinner>(ResourceIds.spinSortBy).selectedItemPosition] == "USAGE_DESC") {
                        sortedPasswords = sortByUsage(allAccounts, "DESC")
                    }
                }
            }
        }
        // The second argument is true for either LENGTH sort key, telling the adapter that the
        // ranking is ordered by length rather than by usage.
        rankingAdapter?.updateData(sortedPasswords, resources.getStringArray(R.array.Statistics_Ranking_Sort_Values)[requireView().findViewById<Spinner>(ResourceIds.spinSortBy).selectedItemPosition].contains("LENGTH"))
    }

    /**
     * Changes the shadow view's height in place and requests a layout so the new height takes
     * effect.
     */
    private fun setShadowHeight(px: Int) {
        requireView().findViewById<View>(ResourceIds.shadow).layoutParams.height = px
        requireView().findViewById<View>(ResourceIds.shadow).requestLayout()
    }

    /**
     * Sorts the entries into a list and copies them into a LinkedHashMap, which keeps that order
     * when iterated. sortWith is stable, so values of equal length keep the map's iteration order.
     * For example, {ab=1, abcd=3} in ASC gives ab then abcd.
     */
    private fun sortByLength(map: HashMap<String, Int>, order: String): HashMap<String, Int> {
        val list: MutableList<Map.Entry<String, Int>> = LinkedList(map.entries)
        if(order == "DESC") {
            list.sortWith(KeyLengthDescComparator)
        }else {
            list.sortWith(KeyLengthAscComparator)
        }
        val sortedMap = LinkedHashMap<String, Int>()
        for ((key, value) in list) {
            sortedMap[key] = value
        }
        return sortedMap
    }

    /**
     * Same approach as sortByLength, but ordered by usage count; values with equal counts keep
     * their relative order.
     */
    private fun sortByUsage(map: HashMap<String, Int>, order: String): HashMap<String, Int> {
        val list: MutableList<Map.Entry<String, Int>> = LinkedList(map.entries)
        if(order == "DESC") {
            list.sortWith(ValueDescComparator)
        }else {
            list.sortWith(ValueAscComparator)
        }
        val sortedMap = LinkedHashMap<String, Int>()
        for ((key, value) in list) {
            sortedMap[key] = value
        }
        return sortedMap
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter shows the display labels, and the chosen position is later mapped to a sort
        // key in updateRanking.
        ArrayAdapter.createFromResource(requireContext(), R.array.Statistics_Ranking_Sort, android.R.layout.simple_spinner_item).apply {
            // Specify the layout to use when the list of choices appears.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // Apply the adapter to the spinner.
            requireView().findViewById<Spinner>(ResourceIds.spinSortBy).adapter = this
            requireView().findViewById<Spinner>(ResourceIds.spinSortBy).onItemSelectedListener = this@PasswordStatisticsFragment
        }
        // pixelAmount is the full shadow height, from DebugLog.dpToPx(4f, ...). It is also the
        // margin used in the slide calculation below.
        val pixelAmount = DebugLog.dpToPx(4f, requireContext())
        setShadowHeight(pixelAmount.toInt())
        val bottomSheetBehavior = BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(ResourceIds.rankingBottomSheet))
        requireView().findViewById<NestedScrollView>(ResourceIds.scrollView).isNestedScrollingEnabled = false
        // A tap anywhere on the statistics container collapses the ranking sheet and moves focus
        // to it.
        requireView().findViewById<ConstraintLayout>(ResourceIds.passwordStatisticsContainer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                requireView().findViewById<LinearLayout>(ResourceIds.rankingBottomSheet)?.requestFocus()
            }
        })

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, newState: Float) {
                // shrink the shadow while the sheet overlaps the top of the scroll view
                if (requireView().findViewById<NestedScrollView>(ResourceIds.scrollView).top + pixelAmount >= bottomSheet.top) {
                    // This simplifies to pixelAmount * B / T. For example, with pixelAmount 8,
                    // scrollView.top 192 and B 100, T is 200 and the height is 8 * 100 / 200 = 4.
                    // It is full at B = T and 0 at B = 0.
                    setShadowHeight((pixelAmount - (1.0f - 100.0f / (requireView().findViewById<NestedScrollView>(ResourceIds.scrollView).top + pixelAmount) * bottomSheet.top / 100) * pixelAmount).toInt())
                } else {
                    setShadowHeight(pixelAmount.toInt())
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
        })
        if (rankingAdapter === null) {
            rankingAdapter = StatisticsRankingAdapter()
        }
        // The listener is set again on every new view because the adapter object is reused across
        // views.
        rankingAdapter?.setOnRankingSelectedListener(this)
        requireView().findViewById<RecyclerView>(ResourceIds.passwordRankingList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rankingAdapter
        }
    }

    /**
     * Builds a dialog listing every entry that has an element whose value equals the given
     * password.
     */
    override fun showUsageDialog(password: String) {
        if (context == null)
            return

        val context = requireContext()
        val adapter = UsageListAdapter(context, R.layout.item_statistics_password_ranking_usage)

        val filteredArray = ArrayList<PasswordEntry>()

        //collect the entries that use the password
        App.getInstance().entryList?.let { entryTable ->
            for (entry in entryTable.getSortedEntries(PasswordEntry.comparatorFor(0))) {
                // This matches against all elements of an entry, not only catalog password fields,
                // so an entry whose other field holds the same text is also listed.
                if(entry.elements.getElements().any { it.value == password }) {
                    filteredArray.add(entry)
                }
            }
        }

        adapter.setEntries(filteredArray)

        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.Statistics_Used_In))
        val listView = ListView(context)
        listView.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
        listView.dividerHeight = 0
        listView.adapter = adapter
        builder.setView(listView)
        builder.setPositiveButton(getString(R.string.OK), DismissOnClickListener)

        // Dismisses any earlier dialog before replacing the reference, so only one dialog is
        // tracked and the one dismissed in onDestroyView is the current one.
        passwordDialog?.dismiss()
        passwordDialog = builder.create()
        passwordDialog?.show()
    }

    /**
     * Orders entries by key length with the longest first by swapping the operands. Equal lengths
     * compare as 0 and keep their relative order.
     */
    internal object KeyLengthDescComparator : Comparator<Map.Entry<String, Int>> {
        override fun compare(firstEntry: Map.Entry<String, Int>, secondEntry: Map.Entry<String, Int>): Int =
            secondEntry.key.length.compareTo(firstEntry.key.length)
    }

    /**
     * Orders entries by key length with the shortest first.
     */
    internal object KeyLengthAscComparator : Comparator<Map.Entry<String, Int>> {
        override fun compare(firstEntry: Map.Entry<String, Int>, secondEntry: Map.Entry<String, Int>): Int =
            firstEntry.key.length.compareTo(secondEntry.key.length)
    }

    /**
     * Orders entries by usage count with the highest first by swapping the operands.
     */
    internal object ValueDescComparator : Comparator<Map.Entry<String, Int>> {
        override fun compare(firstEntry: Map.Entry<String, Int>, secondEntry: Map.Entry<String, Int>): Int =
            secondEntry.value.compareTo(firstEntry.value)
    }

    /**
     * Orders entries by usage count with the lowest first.
     */
    internal object ValueAscComparator : Comparator<Map.Entry<String, Int>> {
        override fun compare(firstEntry: Map.Entry<String, Int>, secondEntry: Map.Entry<String, Int>): Int =
            firstEntry.value.compareTo(secondEntry.value)
    }

    /**
     * A stateless singleton shared by every usage dialog; its OK button only closes the dialog.
     */
    internal object DismissOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Rebuilds the ranking for the new sort key and jumps back to the first row. Any exception,
     * such as requireView failing when the view is gone, is swallowed.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            updateRanking()
            requireView().findViewById<RecyclerView>(ResourceIds.passwordRankingList)?.scrollToPosition(0)
        } catch (e: Exception) {}
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
