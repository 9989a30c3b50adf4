/*
 * Shows element statistics taken from the app-wide catalog and entry list. These are the number of
 * elements in the catalog, the total number of elements assigned across all entries, and the
 * smallest, average and largest count per entry. updateStatistics computes these values and writes
 * them into the inflated layout. It animates them through FieldHelper until animationDone is set,
 * and after that it sets plain text. Views are looked up through the fragment's view, so a call
 * made before onCreateView has inflated the layout finds nothing to update.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obteren.passwordsafe.huawei.R

class StatisticsElementsFragment : Fragment() {

    // set one second after the first update, which shows the values animated;
    // later calls set them without animation
    private var animationDone = false

    /**
     * String.format below uses the device's default locale, so the decimal separator follows that
     * locale.
     */
    @SuppressLint("DefaultLocale")
    fun updateStatistics() {
        val catalog = App.getInstance().catalog

        val entries = App.getInstance().entryList
        // If either source is missing, the whole update is skipped and the views keep their
        // current values.
        if (catalog != null && entries != null) {

            run {
                // Get some statistics:
                var nElements = 0
                // -1 means not yet set, so the first entry's size always becomes min, and any
                // size, even 0, replaces max. Example: entries holding 2, 5 and 3 elements give
                // nElements 10, min 2, max 5 and avg 3.33.
                var min = -1
                var max = -1
                for (entry in entries.entries) {
                    nElements += entry.elements.size()
                    if (entry.elements.size() < min || min == -1)
                        min = entry.elements.size()
                    if (entry.elements.size() > max)
                        max = entry.elements.size()
                }
                // With no entries this is 0/0, which is NaN. NaN > -1 is false, so the average
                // shows "-", and min and max stay -1 and also show "-".
                val avg = (nElements.toFloat() / entries.entries.size)

                try {
                    if (!animationDone) {
                        FieldHelper.animateNumber(view?.findViewById(ResourceIds.tvStatNumberElements), catalog.count())
                        FieldHelper.animateNumber(view?.findViewById(ResourceIds.tvStatNumberElementsAssignedTotal), nElements)
                        // The bar's max and its progress are both nElements, so the bar is full
                        // whenever nElements is above 0.
                        view?.findViewById<ProgressBar>(ResourceIds.pbStatNumberElementsAssignedTotal)?.setMax(nElements)
                        FieldHelper.animateProgress(view?.findViewById(ResourceIds.pbStatNumberElementsAssignedTotal), nElements)
                        if (min > -1) {
                            FieldHelper.animateNumber(view?.findViewById(ResourceIds.tvStatAssignedElementsMin), min)
                        } else {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsMin)?.setText("-")
                        }
                        if (avg > -1) {
                            FieldHelper.animateDecimal(view?.findViewById(ResourceIds.tvStatAssignedElementsAvg), avg)
                        } else {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsAvg)?.setText("-")
                        }
                        if (max > -1) {
                            FieldHelper.animateNumber(view?.findViewById(ResourceIds.tvStatAssignedElementsMax), max)
                        } else {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsMax)?.setText("-")
                        }
                        // The flag is set only after this delay, so any call made within that
                        // second animates again.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({ animationDone = true }, 1000)
                    } else {
                        view?.findViewById<TextView>(ResourceIds.tvStatNumberElements)?.setText(catalog.count().toString())
                        view?.findViewById<TextView>(ResourceIds.tvStatNumberElementsAssignedTotal)?.setText(nElements.toString())
                        view?.findViewById<ProgressBar>(ResourceIds.pbStatNumberElementsAssignedTotal)?.setMax(nElements)
                        view?.findViewById<ProgressBar>(ResourceIds.pbStatNumberElementsAssignedTotal)?.setProgress(nElements)
                        if (min > -1) {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsMin)?.setText(min.toString())
                        } else {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsMin)?.setText("-")
                        }
                        if (avg > -1) {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsAvg)?.setText(String.format("%.2f", avg))
                        } else {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsAvg)?.setText("-")
                        }
                        if (max > -1) {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsMax)?.setText(max.toString())
                        } else {
                            view?.findViewById<TextView>(ResourceIds.tvStatAssignedElementsMax)?.setText("-")
                        }
                    }
                } catch (e: NullPointerException) {
                    if (AppSettings.Accessors.isUnsupported()) {
                        DebugLog.log(activity, Log.getStackTraceString(e))
                    }
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_statistics_elements, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
