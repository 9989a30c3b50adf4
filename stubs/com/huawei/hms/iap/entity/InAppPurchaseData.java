// Stand-in for the Huawei HMS purchase record (com.huawei.hms.iap.entity), which no registry here
// serves. It reads a record in JSON with the keys productId, purchaseState (0 = purchased) and
// orderId; text that is not JSON throws JSONException.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final String productId;
    private final int purchaseState;
    private final String orderID;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        productId = object.optString("productId", null);
        purchaseState = object.optInt("purchaseState", -1);
        orderID = object.optString("orderId", null);
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderID() {
        return orderID;
    }
}
