/*
 * Persists autofill datasets as JSON strings in a private SharedPreferences string set, next to a
 * counter used to name new datasets. saveDataset stamps a name from the counter, appends the
 * serialized collection and then bumps the counter; getMatchingDatasets parses every stored string
 * back and filters it by autofill hints. clear removes both keys, so numbering restarts at zero.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.ArraySet
import com.google.gson.GsonBuilder
import java.lang.reflect.Type
import java.util.Objects

object AutofillDatasetStore
{
    const val PREFS_FILE = "com.example.android.autofillframework.service"
    const val KEY_DATASETS = "loginCredentialDatasets"
    const val KEY_DATASET_NUMBER = "datasetNumber"
    // Uses the application context, so every caller reaches the same preferences file whatever
    // context it passes.
    fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            PREFS_FILE, Context.MODE_PRIVATE)
    }

    fun clear(context: Context) {
        getPrefs(context).edit().remove(KEY_DATASETS).remove(KEY_DATASET_NUMBER).apply()
    }

    // Returns an empty set when nothing is stored; saveDataset copies it before adding, since a
    // set handed out by SharedPreferences must not be modified.
    fun getDatasets(context: Context): MutableSet<String>? {
        return getPrefs(context)
                .getStringSet(KEY_DATASETS, ArraySet())
    }

    fun saveDatasets(context: Context, values: Set<String>?) {
        getPrefs(context)
                .edit()
                .putStringSet(KEY_DATASETS, values)
                .apply()
    }

    fun getDatasetNumber(context: Context): Int {
        return getPrefs(context).getInt(KEY_DATASET_NUMBER, 0)
    }

    fun incrementDatasetNumber(context: Context) {
        getPrefs(context)
                .edit()
                .putInt(KEY_DATASET_NUMBER, getDatasetNumber(context) + 1)
                .apply()
    }

    fun saveDataset(context: Context, collection: FilledFieldCollection) {
        // The name is taken before the counter is incremented: with a count of 2 the collection
        // becomes "dataset-2" and the count moves to 3.
        collection.datasetName = "dataset-" + getDatasetNumber(context)
        val datasets = getDatasets(context)?.toMutableSet()
        val json = JsonSerializers.Companion.getHelper().toJson(collection)
        datasets?.add(json.toString())
        saveDatasets(context, datasets)
        incrementDatasetNumber(context)
    }

    // Returns null when no stored dataset matches the focused hints.
    fun getMatchingDatasets(context: Context, focusedAutofillHints: List<String>, allAutofillHints: List<String>): LinkedHashMap<String?, FilledFieldCollection>? {
        val finalDatasets: LinkedHashMap<String?, FilledFieldCollection> = LinkedHashMap<String?, FilledFieldCollection>()
        val datasets: Set<String?>? = getDatasets(context)
        val gsonBuilder = GsonBuilder()
        gsonBuilder.excludeFieldsWithoutExposeAnnotation()
        gsonBuilder.setPrettyPrinting()
        val gson = gsonBuilder.create()
        val datasetType: Type? = FilledFieldCollectionType().getType()
        var found = false
        // A dataset enters the map only if it matches the focused hints, has a non-null name and
        // also matches all hints; a repeated name keeps the later dataset.
        for (datasetString in datasets!!) {
            val datasetObj: FilledFieldCollection? = gson.fromJson<FilledFieldCollection?>(datasetString, datasetType)
            if (datasetObj != null) {
                if (datasetObj.matchesAutofillHints(focusedAutofillHints)) {
                    found = true
                    val name = datasetObj.datasetName
                    if (Objects.nonNull(name) && datasetObj.matchesAutofillHints(allAutofillHints)) {
                        finalDatasets.put(name, datasetObj)
                    }
                }
            }
        }
        // A focused-hint match alone makes the result non-null, so an empty map means some dataset
        // fit the focused fields but none fit every hint.
        return if (found) {
            finalDatasets
        } else {
            null
        }
    }
}
