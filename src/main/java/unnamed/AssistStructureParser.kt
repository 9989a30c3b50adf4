/*
 * Walks the view tree of every window depth-first and keeps each node that has an autofill id and
 * a supported hint. For a fill it keeps them as field metadata, for a save as entered data, and
 * callers read the result through getMetaData or buildFilledFields.
 */
package unnamed

import android.annotation.TargetApi
import android.app.assist.AssistStructure
import android.os.Build

/**
 * Walks every window of an AssistStructure. For a fill request it collects the fields with
 * supported hints; for a save request it collects their entered values.
 */
@TargetApi(Build.VERSION_CODES.O)
class AssistStructureParser(private val structure: AssistStructure) {
    private val metaData = AutofillFieldMetadata()
    private val filledFields = FilledFieldCollection()

    fun parseForFill() = parse(true)

    fun parseForSave() = parse(false)

    private fun parse(forFill: Boolean) {
        for (i in 0 until structure.windowNodeCount) {
            parseNode(structure.getWindowNodeAt(i).rootViewNode, forFill)
        }
    }

    private fun parseNode(node: AssistStructure.ViewNode, forFill: Boolean) {
        // Unsupported hints are dropped first, so a node with password and one unsupported hint is
        // kept with password only; a node with no hint left is skipped, but its children are still
        // visited.
        val hints = node.autofillHints?.filter { AutofillHelper.isSupportedHint(it) }
        val id = node.autofillId
        if (hints != null && hints.isNotEmpty() && id != null) {
            if (forFill) {
                metaData.add(id, hints, node.isFocused)
            } else {
                filledFields.add(AutofillNodeData(node))
            }
        }
        for (i in 0 until node.childCount) {
            parseNode(node.getChildAt(i), forFill)
        }
    }

    fun getMetaData(): AutofillFieldMetadata = metaData

    fun buildFilledFields(): FilledFieldCollection = filledFields
}
