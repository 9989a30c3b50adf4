/*
 * Mutable holder for an optional Calendar, a label, and a kind that defaults to -1.
 */
package unnamed

import java.util.Calendar

class DateEntry {
    var calendar: Calendar? = null
    var label: String = ""
    var kind: Int = -1
}
