package unnamed

import android.annotation.TargetApi
import android.os.Build
import android.service.autofill.Dataset
import android.view.View
import android.view.autofill.AutofillValue
import com.google.gson.annotations.Expose

/**
 * One stored login: the entered value of each autofill hint, saved as JSON by
 * AutofillDatasetStore.
 */
@TargetApi(Build.VERSION_CODES.O)
class FilledFieldCollection {
    @Expose
    var datasetName: String? = null

    @Expose
    var hintMap: HashMap<String, AutofillNodeData> = HashMap()

    fun add(field: AutofillNodeData) {
        if (field.isEmpty) return
        field.autofillHints?.forEach { hintMap[it] = field }
    }

    /**
     * The label of the dataset: the user name or e-mail address, else the dataset's name.
     */
    fun filledValue(): String? =
        (hintMap[View.AUTOFILL_HINT_USERNAME] ?: hintMap[View.AUTOFILL_HINT_EMAIL_ADDRESS])?.textValue ?: datasetName

    /**
     * Sets the stored value of every field of the request whose hint this collection holds; true
     * if at least one was set.
     */
    fun fillInto(metaData: AutofillFieldMetadata, builder: Dataset.Builder): Boolean {
        var filled = false
        for (id in metaData.autofillIds()) {
            val data = metaData.getHints(id).mapNotNull { hintMap[it] }.firstOrNull() ?: continue
            val value = when {
                data.textValue != null -> AutofillValue.forText(data.textValue)
                data.dateValue != null -> AutofillValue.forDate(data.dateValue!!)
                data.toggleValue != null -> AutofillValue.forToggle(data.toggleValue!!)
                else -> null
            } ?: continue
            builder.setValue(id, value)
            filled = true
        }
        return filled
    }

    fun matchesAutofillHints(hints: List<String>): Boolean = hints.any { hintMap.containsKey(it) }
}
