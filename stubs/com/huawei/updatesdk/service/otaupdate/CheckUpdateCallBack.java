// Stand-in for the Huawei app-update callback (com.huawei.updatesdk), which no registry here
// serves: the four answers an update check can give.
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

public interface CheckUpdateCallBack {
    void onUpdateInfo(Intent intent);

    void onMarketInstallInfo(Intent intent);

    void onUpdateStoreError(int code);

    void onMarketStoreError(int code);
}
