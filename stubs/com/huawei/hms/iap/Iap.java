// Stand-in for the Huawei HMS in-app purchase entry point (com.huawei.hms.iap.Iap), which no
// registry here serves. No billing service is rebuilt: the stand-in answers "unpaid".
//
// ownedPurchaseDataList / ownedPurchaseSignatures are the stand-in's whole state: the purchase
// records (JSON) and their signatures that obtainOwnedPurchases hands back. They start empty
// (unpaid). Only tests set them; nothing in the app does.
package com.huawei.hms.iap;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class Iap {
    public static final List<String> ownedPurchaseDataList = new ArrayList<>();
    public static final List<String> ownedPurchaseSignatures = new ArrayList<>();

    private Iap() {
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }
}
