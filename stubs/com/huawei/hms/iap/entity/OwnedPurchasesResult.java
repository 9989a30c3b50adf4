// Stand-in for the Huawei HMS owned-purchases result (com.huawei.hms.iap.entity), which no registry
// here serves: purchase records (JSON) and their signatures, at the same indices.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

import java.util.List;

public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;
    private final int returnCode;
    private final Status status;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, List<String> inAppSignature, int returnCode, Status status) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
        this.returnCode = returnCode;
        this.status = status;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public Status getStatus() {
        return status;
    }
}
