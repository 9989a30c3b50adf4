/*
 * Captures, from one Android autofill view node, its supported hints and its current value in at
 * most one of three typed fields. The constructor reads the node once: hints are kept only if
 * AutofillHelper.isSupportedHint accepts them, and the value is routed by its kind into textValue,
 * dateValue or toggleValue, leaving the others null. The value fields carry Gson's Expose
 * annotation, so a Gson instance that requires it serializes only them, and isEmpty reports
 * whether none was set.
 */
package unnamed

import android.annotation.TargetApi
import android.app.assist.AssistStructure
import android.os.Build
import android.view.autofill.AutofillValue
import com.google.gson.annotations.Expose

@TargetApi(Build.VERSION_CODES.O)
class AutofillNodeData(viewNode: AssistStructure.ViewNode) {

    /**
     * Null when the node has no hints; if every hint is rejected the result is an empty array, not
     * null.
     */
    val autofillHints: Array<String>? = viewNode.getAutofillHints()
            ?.filter { hint -> AutofillHelper.isSupportedHint(hint) }
            ?.toTypedArray()

    @field:Expose
    var textValue: String? = null
        private set

    @field:Expose
    var dateValue: Long? = null
        private set

    @field:Expose
    var toggleValue: Boolean? = null
        private set

    init {
        val autofillValue: AutofillValue? = viewNode.getAutofillValue()
        autofillValue?.also {
            // A list value is an index into the node's options, so the chosen option's text is
            // stored; with three options index 2 gives the third, while index 3 or missing options
            // leaves textValue null.
            if (autofillValue.isList) {
                val idx = autofillValue.listValue
                val autofillOptions = viewNode.getAutofillOptions()
                if (autofillOptions != null && autofillOptions.size > idx) {
                    textValue = autofillOptions[idx].toString()
                }
            } else if (autofillValue.isDate) {
                dateValue = autofillValue.dateValue
            } else if (autofillValue.isText) {
                textValue = autofillValue.textValue.toString()
            } else if (autofillValue.isToggle) {
                toggleValue = autofillValue.toggleValue
            }
        }
    }

    /**
     * Also true when the value kind matched no branch or a list index was out of range.
     */
    val isEmpty: Boolean
        get() = textValue == null && dateValue == null && toggleValue == null
}
