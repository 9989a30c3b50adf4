// Stand-in for the Huawei HMS Pay purchase record (legacy), which no registry here serves.
package com.huawei.hms.support.api.entity.pay;

public class PurchaseInfo {
    private final String requestId;
    private final String appId;
    private final String merchantId;
    private final String productId;
    private final long tradeTime;

    public PurchaseInfo(String requestId, String appId, String merchantId, String productId, long tradeTime) {
        this.requestId = requestId;
        this.appId = appId;
        this.merchantId = merchantId;
        this.productId = productId;
        this.tradeTime = tradeTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAppId() {
        return appId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getProductId() {
        return productId;
    }

    public long getTradeTime() {
        return tradeTime;
    }
}
