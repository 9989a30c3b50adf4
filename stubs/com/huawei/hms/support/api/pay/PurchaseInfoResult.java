// Stand-in for the Huawei HMS Pay purchase-info result (legacy), which no registry here serves:
// one page of purchase records, the number of pages, a status and the service's signature over
// the page (see PurchaseSignUtils.checkSign).
package com.huawei.hms.support.api.pay;

import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PurchaseInfo;

import java.util.List;

public class PurchaseInfoResult {
    private final List<PurchaseInfo> purchaseInfoList;
    private final int pageCount;
    private final Status status;
    private final String sign;

    public PurchaseInfoResult(List<PurchaseInfo> purchaseInfoList, int pageCount, Status status, String sign) {
        this.purchaseInfoList = purchaseInfoList;
        this.pageCount = pageCount;
        this.status = status;
        this.sign = sign;
    }

    public List<PurchaseInfo> getPurchaseInfoList() {
        return purchaseInfoList;
    }

    public int getPageCount() {
        return pageCount;
    }

    public Status getStatus() {
        return status;
    }

    public String getSign() {
        return sign;
    }
}
