/*
 * Stores per-widget theme and transparency integers in the private SharedPreferences file
 * "widget_preferences", keyed as "theme_<id>" and "transparency_<id>". Getters read each value
 * back and setters write them, while the remove calls delete one key each. With a null context,
 * getters return 0 and setters and removals do nothing.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings of each home-screen widget, kept by its appWidgetId: theme (0 dark, 1 light) and
 * transparency in steps of 10% (0..10).
 */
class WidgetPreferences {
    companion object Accessors {
        /**
         * Every accessor goes through this, so a null context short-circuits the whole chain.
         */
        private fun prefs(context: Context?): SharedPreferences? =
            context?.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE)

        /**
         * Returns 0 both when the key was never set and when the context is null. A caller cannot
         * tell these cases apart from a stored 0.
         */
        fun getWidgetTheme(context: Context?, appWidgetId: Int): Int =
            prefs(context)?.getInt("theme_$appWidgetId", 0) ?: 0

        fun setWidgetTheme(context: Context?, appWidgetId: Int, theme: Int) {
            // apply() commits to memory at once and writes the file asynchronously, so an
            // immediate get in the same process sees the new value.
            prefs(context)?.edit()?.putInt("theme_$appWidgetId", theme)?.apply()
        }

        fun getWidgetTransparency(context: Context?, appWidgetId: Int): Int =
            prefs(context)?.getInt("transparency_$appWidgetId", 0) ?: 0

        fun setWidgetTransparency(context: Context?, appWidgetId: Int, transparency: Int) {
            prefs(context)?.edit()?.putInt("transparency_$appWidgetId", transparency)?.apply()
        }

        fun removeWidgetTheme(context: Context?, appWidgetId: Int) {
            prefs(context)?.edit()?.remove("theme_$appWidgetId")?.apply()
        }

        fun removeWidgetTransparency(context: Context?, appWidgetId: Int) {
            prefs(context)?.edit()?.remove("transparency_$appWidgetId")?.apply()
        }
    }
}
