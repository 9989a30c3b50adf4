package unnamed

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson that writes autofill datasets (only @Expose fields, as AutofillDatasetStore reads
 * them) and a text form of a Bundle for log lines.
 */
class JsonSerializers {
    companion object {
        fun getHelper(): Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create()

        fun bundleToString(bundle: Bundle?): String =
            bundle?.keySet()?.joinToString(", ", "{", "}") { "$it=${bundle.get(it)}" } ?: "null"
    }
}
