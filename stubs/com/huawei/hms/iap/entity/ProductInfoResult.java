// Stand-in for the Huawei HMS product query result (com.huawei.hms.iap.entity), which no registry
// here serves.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

import java.util.List;

public class ProductInfoResult {
    private final List<ProductInfo> productInfoList;
    private final int returnCode;
    private final Status status;

    public ProductInfoResult(List<ProductInfo> productInfoList, int returnCode, Status status) {
        this.productInfoList = productInfoList;
        this.returnCode = returnCode;
        this.status = status;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public Status getStatus() {
        return status;
    }
}
