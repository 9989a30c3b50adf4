package unnamed

/**
 * One row of the category assignment list: an entry, its subtitle and whether it is checked.
 */
class AssignmentItem {
    var id = -1
    var title = ""
    var subtitle = ""
    var isSelected = false
}
