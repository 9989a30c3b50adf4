// Stand-in for the Huawei HMS owned-purchases query (com.huawei.hms.iap.entity), which no registry
// here serves.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
