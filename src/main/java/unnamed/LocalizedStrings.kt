package unnamed

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Reads a string resource in a given locale rather than the current one.
 */
class LocalizedStrings {
    companion object {
        fun getString(context: Context, resId: Int, language: String): String {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(Locale(language))
            return context.createConfigurationContext(configuration).resources.getString(resId)
        }
    }
}
