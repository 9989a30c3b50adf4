// Stand-in for the Huawei HMS purchase request result (com.huawei.hms.iap.entity), which no
// registry here serves: its Status may carry the screen that takes the payment.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
