/*
 * Builds the Android autofill replies for this app. buildFillResponse puts the form's fields
 * behind an authentication step handled by AuthActivity. buildDataset turns a
 * FilledFieldCollection's value into a selectable dataset, and buildSaveResponse wraps that
 * dataset in a response. All of these share createRemoteViews for the row the user sees. Both
 * response builders attach SaveInfo only when the metadata reports a non-zero saveType.
 * isSupportedHint is a separate exact-match filter over a fixed set of hint strings.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.view.autofill.AutofillId
import android.widget.RemoteViews

import com.obteren.passwordsafe.autofill.AuthActivity
import com.obteren.passwordsafe.huawei.R

/**
 * The autofill classes used here exist from API 26 on; this annotation only tells lint that, and
 * adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.O)
object AutofillHelper
{
    // The row is inflated from this app's list-item layout in the given package. Without iconRes,
    // the icon view keeps whatever the layout defines.
    fun createRemoteViews(packageName: String, remoteViewsText: String, iconRes: Int? = null): RemoteViews
    {
        val presentation = RemoteViews(packageName, R.layout.multidataset_service_list_item)
        presentation.setTextViewText(R.id.text, remoteViewsText)
        if (iconRes != null) presentation.setImageViewResource(R.id.icon, iconRes)
        return presentation
    }

    fun buildFillResponse(context: Context, autofillFieldMetadata: AutofillFieldMetadata): android.service.autofill.FillResponse?
    {
        val ids: Collection<AutofillId?> = autofillFieldMetadata.autofillIds()
        // No field ids means there is nothing to fill, so null is returned and no response is
        // offered.
        if (ids == null || ids.isEmpty()) return null
        val response: android.service.autofill.FillResponse.Builder = android.service.autofill.FillResponse.Builder()
        // With authentication set, the framework shows the given row and launches the intent
        // sender when the user taps it, instead of filling the fields straight away.
        response.setAuthentication(
            autofillFieldMetadata.autofillIds().toTypedArray(),
            AuthActivity.Companion.getAuthIntentSender(context),
            createRemoteViews(context.getPackageName(), "Auto-fill with Password Safe"))
        // SaveInfo is attached only for a non-zero saveType. Its ids come from a fresh
        // autofillIds() call, not from ids.
        if (autofillFieldMetadata.saveType() != 0)
            response.setSaveInfo(
                android.service.autofill.SaveInfo.Builder(
                    autofillFieldMetadata.saveType(),
                    autofillFieldMetadata.autofillIds().toTypedArray()).build())
        return response.build()
    }

    fun isSupportedHint(hint: String): Boolean
    {
        // The match is exact and case-sensitive, so "Password" or " username" returns false.
        return when (hint)
        {
            "creditCardExpirationMonth", "creditCardSecurityCode", "creditCardExpirationDay", "creditCardNumber", "emailAddress", "creditCardExpirationDate", "creditCardExpirationYear", "username", "name", "phone", "password", "postalAddress", "postalCode" -> true
            else -> false
        }
    }

    fun buildDataset(context: Context, autofillFieldMetadata: AutofillFieldMetadata, filledAutofillFieldCollection: FilledFieldCollection): android.service.autofill.Dataset?
    {
        val filledField: String? = filledAutofillFieldCollection.filledValue()
        // A collection with no value yields no dataset.
        if (filledField == null) return null
        // The filled value itself becomes the visible label, shown next to the launcher icon.
        val presentation = createRemoteViews(context.getPackageName(), filledField, R.drawable.ic_launcher_pro)
        val dataset = android.service.autofill.Dataset.Builder(presentation)
        // The dataset is built only when fillInto reports that it wrote into the builder;
        // otherwise null is returned.
        return if (filledAutofillFieldCollection.fillInto(autofillFieldMetadata, dataset)) dataset.build() else null
    }

    fun buildSaveResponse(context: Context, selectedData: FilledFieldCollection, autofillFieldMetadata: AutofillFieldMetadata): android.service.autofill.FillResponse?
    {
        // Worked cases: a dataset with saveType 0 gives a response holding only that dataset. No
        // dataset with a non-zero saveType gives a response holding only SaveInfo. Neither gives
        // null.
        val response = android.service.autofill.FillResponse.Builder()
        val dataset: android.service.autofill.Dataset? = buildDataset(context, autofillFieldMetadata, selectedData)
        if (dataset != null) response.addDataset(dataset)
        // A saveType of 0 adds no SaveInfo; a built dataset is still returned.
        if (autofillFieldMetadata.saveType() != 0)
            response.setSaveInfo(
                android.service.autofill.SaveInfo.Builder(
                    autofillFieldMetadata.saveType(),
                    autofillFieldMetadata.autofillIds().toTypedArray()).build())
        else if (dataset == null) return null
        return response.build()
    }
}
