// Stand-in for the Huawei HMSAgent purchase-info handler, which no registry here serves: it gets
// the return code and one page of purchase records.
package com.huawei.android.hms.agent.pay.handler;

import com.huawei.hms.support.api.pay.PurchaseInfoResult;

public interface GetPurchaseInfoHandler {
    void onResult(int rtnCode, PurchaseInfoResult result);
}
