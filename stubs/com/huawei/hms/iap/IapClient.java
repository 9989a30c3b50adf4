// Stand-in for the Huawei HMS in-app purchase client (com.huawei.hms.iap.IapClient), which no
// registry here serves. It answers "unpaid":
// - obtainProductInfo gives back each non-consumable product asked for, with a price;
// - obtainOwnedPurchases gives back what Iap.ownedPurchaseDataList / ownedPurchaseSignatures hold
//   (empty unless a test set them);
// - createPurchaseIntent fails: a purchase does not go through;
// - parsePurchaseResultInfoFromIntent reads the result from the intent's extras (EXTRA_*); an
//   intent without them reads as cancelled.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class IapClient {
    public static final String EXTRA_RETURN_CODE = "returnCode";
    public static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    public static final String EXTRA_PURCHASE_SIGNATURE = "inAppDataSignature";
    public static final String EXTRA_ERROR_MESSAGE = "errMsg";

    private static final int STATUS_OK = 0;
    private static final int STATUS_NOT_AVAILABLE = -1;
    private static final String PRICE = "1,99 €";

    public interface PriceType {
        int IN_APP_NONCONSUMABLE = 1;
    }

    private final Activity activity;

    IapClient(Activity activity) {
        this.activity = activity;
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        if (req.getPriceType() == PriceType.IN_APP_NONCONSUMABLE && req.getProductIds() != null) {
            for (String productId : req.getProductIds()) {
                products.add(new ProductInfo(productId, productId, productId, PRICE));
            }
        }
        return Task.succeeded(new ProductInfoResult(products, STATUS_OK, new Status(STATUS_OK, "OK")));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        if (req.getPriceType() == PriceType.IN_APP_NONCONSUMABLE) {
            data.addAll(Iap.ownedPurchaseDataList);
            signatures.addAll(Iap.ownedPurchaseSignatures);
        }
        return Task.succeeded(new OwnedPurchasesResult(data, signatures));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return Task.failed(new IapApiException(new Status(STATUS_NOT_AVAILABLE,
                "In-app purchases are not available in " + activity.getPackageName())));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(
                data.getIntExtra(EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_CANCEL),
                data.getStringExtra(EXTRA_PURCHASE_DATA),
                data.getStringExtra(EXTRA_PURCHASE_SIGNATURE),
                data.getStringExtra(EXTRA_ERROR_MESSAGE));
    }
}
