/*
 * Answers the platform's autofill fill and save requests for other apps. Both requests take the
 * structure of the latest fill context and check the requesting package with
 * PackageSignatureVerifier. A rejected package gets a toast and an empty success reply. Otherwise
 * the structure is parsed: a fill request gets a response built from the field metadata, and a
 * save request has its entered values stored in AutofillDatasetStore. Connection callbacks are
 * left empty.
 */
package com.obteren.passwordsafe.autofill

import android.annotation.TargetApi
import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.widget.Toast
import com.obteren.passwordsafe.huawei.R
import unnamed.AutofillDatasetStore
import unnamed.AutofillHelper
import unnamed.AssistStructureParser
import unnamed.PackageSignatureVerifier

@TargetApi(Build.VERSION_CODES.O)
class AutoFillService : AutofillService() {

    private val tag = "AutoFillService"

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        val data = request.fillContexts
        // Only the last context is used, which is the most recent screen when several are present.
        val structure = data[data.size - 1].structure

        val packageName = structure.activityComponent.packageName

        if(!PackageSignatureVerifier.isValidPackage(applicationContext, packageName)) {
            Toast.makeText(applicationContext, R.string.invalid_package_signature, Toast.LENGTH_SHORT).show()
            // A null response tells the framework there are no datasets to offer for this request.
            callback.onSuccess(null)
            return
        }

        cancellationSignal.setOnCancelListener {
            // Cancellation needs no handling; only the tag is referenced
            tag
        }

        val parser = AssistStructureParser(structure)
        parser.parseForFill()

        val metaData = parser.getMetaData()

        // The callback receives whatever this returns, so a null result also means no suggestions.
        val response = AutofillHelper.buildFillResponse(baseContext, metaData)

        callback.onSuccess(response)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val data = request.fillContexts
        val structure = data[data.size - 1].structure

        val packageName = structure.activityComponent.packageName

        if(!PackageSignatureVerifier.isValidPackage(applicationContext, packageName)) {
            Toast.makeText(applicationContext, R.string.invalid_package_signature, Toast.LENGTH_SHORT).show()
            // The request is reported as handled even though nothing is saved.
            callback.onSuccess()
            return
        }

        val parser = AssistStructureParser(structure)
        // Parsing for save instead of fill is what lets buildFilledFields read the values the user
        // entered.
        parser.parseForSave()

        val dataToSave = parser.buildFilledFields()

        // Saves through the same store that AutoFillActivity queries with the field hints.
        AutofillDatasetStore.saveDataset(this, dataToSave)
        callback.onSuccess()
    }

    override fun onConnected() {
    }

    override fun onDisconnected() {
    }

}
