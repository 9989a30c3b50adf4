/*
 * Fills the category statistics tab from the app's category and entry lists. updateStatistics
 * counts entry.history items per entry and derives the total, minimum, average and maximum. On the
 * first pass, and on any call within one second after it, the values are animated; later calls
 * write them directly. It returns early while the lists or the view are missing.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obteren.passwordsafe.huawei.R

/**
 * Categories tab of the statistics: number of categories, category assignments in total and
 * categories per entry (min/avg/max). The first display counts up; later ones are set directly.
 */
class StatisticsCategoriesFragment : Fragment() {

    /**
     * Set one second after the first animated update, by a handler on the main looper.
     */
    private var animationDone = false

    @SuppressLint("DefaultLocale")
    fun updateStatistics() {
        val categories = App.getInstance().categoryList
        val entries = App.getInstance().entryList
        // A null view, before onCreateView or after its view is destroyed, leaves nothing to
        // update.
        if (categories == null || entries == null || view == null) return

        var nAssigned = 0
        // -1 stays when there are no entries, and "-" is shown then.
        var min = -1
        var max = -1
        for (entry in entries.entries) {
            val n = entry.history.getCount()
            nAssigned += n
            // The min == -1 check lets the first entry set min even when its count is 0.
            if (n < min || min == -1) min = n
            if (n > max) max = n
        }
        // Counts 2, 0 and 3 give 5 assigned, min 0, max 3 and avg 1.6667, shown as "1.67". With no
        // entries this float division gives NaN, and NaN > -1 is false, so "-" is shown.
        val avg = nAssigned.toFloat() / entries.entries.size

        val tvNumber = view?.findViewById<TextView>(ResourceIds.tvStatNumberCategories)
        val tvTotal = view?.findViewById<TextView>(ResourceIds.tvStatNumberCategoriesAssignedTotal)
        val pbTotal = view?.findViewById<ProgressBar>(ResourceIds.pbStatNumberCategoriesAssignedTotal)
        val tvMin = view?.findViewById<TextView>(ResourceIds.tvStatAssignedCategoriesMin)
        val tvAvg = view?.findViewById<TextView>(ResourceIds.tvStatAssignedCategoriesAvg)
        val tvMax = view?.findViewById<TextView>(ResourceIds.tvStatAssignedCategoriesMax)
        // Progress equals max, so the bar is always full; it shows scale, not a share.
        pbTotal?.max = nAssigned
        if (!animationDone) {
            FieldHelper.animateNumber(tvNumber, categories.size)
            FieldHelper.animateNumber(tvTotal, nAssigned)
            FieldHelper.animateProgress(pbTotal, nAssigned)
            if (min > -1) FieldHelper.animateNumber(tvMin, min) else tvMin?.text = "-"
            if (avg > -1) FieldHelper.animateDecimal(tvAvg, avg) else tvAvg?.text = "-"
            if (max > -1) FieldHelper.animateNumber(tvMax, max) else tvMax?.text = "-"
            Handler(Looper.getMainLooper()).postDelayed({ animationDone = true }, 1000)
        } else {
            tvNumber?.text = categories.size.toString()
            tvTotal?.text = nAssigned.toString()
            pbTotal?.progress = nAssigned
            tvMin?.text = if (min > -1) min.toString() else "-"
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            tvAvg?.text = if (avg > -1) String.format("%.2f", avg) else "-"
            tvMax?.text = if (max > -1) max.toString() else "-"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_statistics_categories, container, false)
    }
}
