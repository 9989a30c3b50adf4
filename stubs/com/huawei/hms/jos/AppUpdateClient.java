// Stand-in for the Huawei HMS update client (com.huawei.hms.jos.AppUpdateClient), which no
// registry here serves. There is no app store to ask, so every check reports no update: the
// callback gets onUpdateInfo with an intent that holds no update information, posted on the main
// thread.
package com.huawei.hms.jos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    AppUpdateClient() {
    }

    public void checkAppUpdate(Context context, final CheckUpdateCallBack callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onUpdateInfo(new Intent()));
    }
}
