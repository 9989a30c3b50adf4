package unnamed

/**
 * One category as a list item: the category tiles and the category spinner (title, subtitle,
 * colour) and the category management list (name, count text, icon). A subtitle of "not found"
 * means there is none; a colour of 0 means the category has no colour of its own.
 */
data class Category(
    var id: Int = -1,
    var title: String = "",
    var subtitle: String = "not found",
    var color: Int = 0,
    var isLightText: Boolean = false,
    var isShowIcon: Boolean = true
) {
    var name: String
        get() = title
        set(value) { title = value }

    var countText: String
        get() = subtitle
        set(value) { subtitle = value }

    fun id(): Int = id
}
