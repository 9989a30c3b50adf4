/*
 * Lists stored datasets for an autofill request. setEntries replaces the rows with the map's
 * values in its iteration order and keeps the request's metadata, and a tap passes the tapped
 * dataset together with that metadata to the listener.
 */
package unnamed

import android.annotation.TargetApi
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

/**
 * Receives the chosen dataset along with the field metadata of the request it should fill.
 */
interface AutoFillEntrySelectionListener {
    fun onAutoFillEntrySelected(selectedData: FilledFieldCollection, autofillFieldsMetaData: AutofillFieldMetadata)
}

/**
 * The stored datasets that match an autofill request; a tap hands the dataset to the listener.
 */
@TargetApi(Build.VERSION_CODES.O)
class AutoFillEntryAdapter(private val listener: AutoFillEntrySelectionListener) : RecyclerView.Adapter<AutoFillEntryAdapter.EntryViewHolder>() {
    private val entries = ArrayList<FilledFieldCollection>()
    private var metaData: AutofillFieldMetadata? = null

    class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setEntries(datasets: Map<String?, FilledFieldCollection>?, metaData: AutofillFieldMetadata) {
        entries.clear()
        /**
         * A null map leaves the list empty.
         */
        datasets?.values?.let { entries.addAll(it) }
        this.metaData = metaData
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder =
        EntryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_autofill_entry, parent, false))

    override fun getItemCount(): Int = entries.size

    override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
        val entry = entries[position]
        // The row shows the dataset's filled value as its title and the dataset name below it.
        holder.itemView.findViewById<TextView>(R.id.tvEntry).text = entry.filledValue()
        holder.itemView.findViewById<TextView>(R.id.tvEntrySubtext).text = entry.datasetName
        holder.itemView.setOnClickListener {
            // A tap before setEntries has supplied metadata does nothing.
            metaData?.let { listener.onAutoFillEntrySelected(entry, it) }
        }
    }
}
