package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson that writes autofill datasets (only @Expose fields, as AutofillDatasetStore reads
 * them).
 */
class JsonSerializers {
    companion object {
        fun getHelper(): Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create()
    }
}
