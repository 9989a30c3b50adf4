package unnamed

/**
 * Light/dark choice of the theme. The order matches the Settings_Spinner_Theme_Appearance_Type
 * array.
 */
enum class ThemeAppearanceType(val value: String) {
    AUTO("auto"),
    LIGHT("light"),
    DARK("dark");

    fun prefValue(): String = value
}
