/*
 * Holds the fields of one password-list row as a data class whose toString prints every property
 * under a fixed label.
 */
package unnamed

data class PasswordListItem(
    var id: Int, var name: String, var subtitle: String,
    var categoryColors: ArrayList<Int>,
    var isHeader: Boolean,
    var isFavorized: Boolean
) {
    override fun toString(): String =
        "PasswordListDataModel(id=$id, name=$name, subtitle=$subtitle, categoryColors=$categoryColors" +
            ", isHeader=$isHeader, isFavorized=$isFavorized)"
}
