// Stand-in for the Huawei HMS app services entry point (com.huawei.hms.jos.JosApps), which no
// registry here serves: it hands out the update client.
package com.huawei.hms.jos;

import android.app.Activity;

public final class JosApps {
    private JosApps() {
    }

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
