// Stand-in for the Huawei HMSAgent (legacy HMS connection and Pay query), which no registry here
// serves. No billing service is rebuilt: it answers "unpaid".
// - connect reports a finished connection (0) to the handler;
// - Pay.getPurchaseInfo answers with one page that holds what Pay.purchases holds (empty unless
//   a test set it), signed with Pay.signature (null unless a test set it), so the app's signature
//   check decides as it would with a real answer.
// Handlers are called on the main thread (posted, as an asynchronous service would answer).
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.pay.handler.GetPurchaseInfoHandler;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PurchaseInfo;
import com.huawei.hms.support.api.entity.pay.PurchaseInfoRequest;
import com.huawei.hms.support.api.pay.PurchaseInfoResult;

import java.util.ArrayList;
import java.util.List;

public final class HMSAgent {
    private HMSAgent() {
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> handler.onConnect(0));
    }

    public static final class Pay {
        public static final List<PurchaseInfo> purchases = new ArrayList<>();
        public static String signature = null;

        private Pay() {
        }

        public static void getPurchaseInfo(PurchaseInfoRequest request, final GetPurchaseInfoHandler handler) {
            final PurchaseInfoResult result = new PurchaseInfoResult(new ArrayList<>(purchases), 1,
                    new Status(0, "OK"), signature);
            new Handler(Looper.getMainLooper()).post(() -> handler.onResult(0, result));
        }
    }
}
