package unnamed

/**
 * The font of password fields. The order matches the Settings_Fonts_Names array.
 */
enum class FontType(val value: String) {
    PASSWORD("monospace"),
    NORMAL("normal");

    val fontName: String
        get() = value

    fun prefValue(): String = value

    companion object {
        fun getFontNames(): List<String> = values().map { it.value }
    }
}
