/*
 * Starts an app update check each time the login screen is created, on top of the login behaviour
 * inherited from AbsLoginActivity, and routes the check's outcome to UpdateCheckCallback.
 */
package com.obteren.passwordsafe.login

import android.content.Intent
import android.os.Bundle
import com.huawei.hms.jos.AppUpdateClient
import com.huawei.hms.jos.JosApps
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack

class LoginActivity : AbsLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check for new AppVersions:
        val client: AppUpdateClient = JosApps.getAppUpdateClient(this)
        // The JosApps client reports the result asynchronously through UpdateCheckCallback, so
        // onCreate does not wait for the check to finish.
        client.checkAppUpdate(this, UpdateCheckCallback())
    }

    class UpdateCheckCallback : CheckUpdateCallBack {
        override fun onUpdateInfo(intent: Intent?) {
        }

        override fun onMarketInstallInfo(intent: Intent?) {
        }

        override fun onUpdateStoreError(code: Int) {
        }

        override fun onMarketStoreError(code: Int) {
        }

    }

}
