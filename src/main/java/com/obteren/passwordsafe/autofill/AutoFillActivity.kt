/*
 * Shows the stored autofill entries that match the screen being filled and hands the chosen one
 * back as an autofill result. In onCreate the assist structure from the launching intent is
 * parsed, its hints are matched against AutofillDatasetStore, and the matches go to an
 * AutoFillEntryAdapter that reports picks back through onAutoFillEntrySelected. A pick becomes a
 * FillResponse that is returned as the activity result before the activity closes. The lifecycle
 * methods also tie the screen to the session: onPause closes the database and arms the auto-lock
 * alarm, and onResume cancels that alarm, demands login and honours a forced logout.
 */
package com.obteren.passwordsafe.autofill

import android.annotation.TargetApi
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.autofill.FillResponse
import android.view.autofill.AutofillManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.BaseActivity
import kotlinx.android.synthetic.main.activity_autofill_entries.*
import unnamed.AlarmHelper
import unnamed.App
import unnamed.AssistStructureParser
import unnamed.AutoFillEntryAdapter
import unnamed.AutoFillEntrySelectionListener
import unnamed.AutofillDatasetStore
import unnamed.AutofillFieldMetadata
import unnamed.AutofillHelper
import unnamed.DatabaseHelper
import unnamed.FilledFieldCollection
import unnamed.AutofillExtras
import unnamed.NotificationIconHelper
import unnamed.SessionManager
import unnamed.AppSettings

@TargetApi(Build.VERSION_CODES.O)
class AutoFillActivity : BaseActivity(), AutoFillEntrySelectionListener {

    /**
     * When false, selections are ignored and the activity returns no result; onCreate overwrites
     * this from the intent extra, which also defaults to true.
     */
    var forResponse = true

    override fun onAutoFillEntrySelected(selectedData: FilledFieldCollection, autofillFieldsMetaData: AutofillFieldMetadata) {
        if(forResponse) {
            // If no response can be built, nothing happens and the activity stays open.
            AutofillHelper.buildSaveResponse(this, selectedData, autofillFieldsMetaData)?.let { response ->
                finishWithResponse(response)
            }
        }
    }

    fun finishWithResponse(response: FillResponse) {
        val intent = Intent()
        // The response travels back under this extra key with RESULT_OK.
        intent.putExtra("AUTO_FILL_FILL_RESPONSE", response)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        registerReceiver(logoutReceiver, createLogoutFilter())

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autofill_entries)

        if(AppSettings.getShowNotificationIcon(applicationContext)) {
            NotificationIconHelper.showNotificationIcon(applicationContext)
        }

        forResponse = intent.getBooleanExtra(AutofillExtras.getExtraName(), true)

        // With no assist structure in the intent, the list keeps no adapter and shows nothing.
        val assistStructure: AssistStructure? = intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE)
        assistStructure?.let { structure ->

            val parser = AssistStructureParser(structure)
            parser.parseForFill()

            val metaData = parser.getMetaData()
            // Matching uses both the field hints and the full hint set from the parsed metadata.
            val entries = AutofillDatasetStore.getMatchingDatasets(this, metaData.getFieldHints(), metaData.getAllHints())

            autoFillEntryList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            // The activity is passed as the selection listener, so picks come back to
            // onAutoFillEntrySelected along with the metadata given in setEntries.
            val adapter = AutoFillEntryAdapter(this)
            adapter.setEntries(entries, metaData)
            autoFillEntryList.adapter = adapter
        }
    }

    override fun onPause() {
        DatabaseHelper.getOrOpenInstance(this, false)?.close();
        super.onPause()

        // The auto-lock alarm is scheduled only while the session is unlocked; onResume always cancels
        // it.
        if(App.getInstance().isUnlocked()) {
            AlarmHelper.scheduleAutoLock(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Any alarm armed in onPause is cancelled first, so the lock cannot fire while the screen
        // is in front.
        AlarmHelper.cancelAutoLock(applicationContext)
        SessionManager.requireLogin(applicationContext)

        if(AppSettings.getForceLogout(this)) {
            onLogout(this)
        }
    }
}
