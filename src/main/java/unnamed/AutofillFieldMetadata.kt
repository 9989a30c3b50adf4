package unnamed

import android.annotation.TargetApi
import android.os.Build
import android.service.autofill.SaveInfo
import android.view.View
import android.view.autofill.AutofillId

/**
 * The fillable fields of one autofill request: their ids and supported hints, the hints of the
 * focused field and the SaveInfo data types the hints stand for.
 */
@TargetApi(Build.VERSION_CODES.O)
class AutofillFieldMetadata {
    private val hintsById = LinkedHashMap<AutofillId, List<String>>()
    private val focusedHints = ArrayList<String>()
    private val allHints = ArrayList<String>()
    private var saveType = 0

    fun add(id: AutofillId, hints: List<String>, focused: Boolean) {
        hintsById[id] = hints
        allHints.addAll(hints)
        if (focused) focusedHints.addAll(hints)
        for (hint in hints) {
            saveType = saveType or when (hint) {
                View.AUTOFILL_HINT_PASSWORD -> SaveInfo.SAVE_DATA_TYPE_PASSWORD
                View.AUTOFILL_HINT_USERNAME -> SaveInfo.SAVE_DATA_TYPE_USERNAME
                View.AUTOFILL_HINT_EMAIL_ADDRESS -> SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS
                View.AUTOFILL_HINT_POSTAL_ADDRESS, View.AUTOFILL_HINT_POSTAL_CODE -> SaveInfo.SAVE_DATA_TYPE_ADDRESS
                View.AUTOFILL_HINT_CREDIT_CARD_NUMBER, View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE, View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DAY,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH, View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR -> SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD
                else -> SaveInfo.SAVE_DATA_TYPE_GENERIC
            }
        }
    }

    fun autofillIds(): List<AutofillId> = ArrayList(hintsById.keys)

    fun getHints(id: AutofillId): List<String> = hintsById[id] ?: emptyList()

    fun saveType(): Int = saveType

    /**
     * The hints of the focused field; all hints when no field has the focus.
     */
    fun getFieldHints(): List<String> = if (focusedHints.isEmpty()) allHints else focusedHints

    fun getAllHints(): List<String> = allHints
}
