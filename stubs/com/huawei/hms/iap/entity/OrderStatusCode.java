// Stand-in for the Huawei HMS in-app purchase result codes (com.huawei.hms.iap.entity), which no
// registry here serves: the three outcomes the app tells apart.
package com.huawei.hms.iap.entity;

public final class OrderStatusCode {
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 1;
    public static final int ORDER_PRODUCT_OWNED = 2;

    private OrderStatusCode() {
    }
}
