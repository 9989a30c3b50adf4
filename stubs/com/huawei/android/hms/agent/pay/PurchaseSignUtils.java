// Stand-in for the HMSAgent Pay signing helper, which no registry here serves. Written from the
// app's calls with plain JCA (SHA256withRSA, keys in Base64: PKCS#8 private, X.509 public).
// - getSignContent: the request's set fields but sign, as key=value pairs sorted by key and
//   joined by '&';
// - sign: the Base64 signature of the content, or null when the key is not a usable key;
// - checkSign: true only when the result's signature verifies over its content (the page count
//   and each record's fields) with the given public key.
package com.huawei.android.hms.agent.pay;

import android.util.Base64;

import com.huawei.hms.support.api.entity.pay.PurchaseInfo;
import com.huawei.hms.support.api.entity.pay.PurchaseInfoRequest;
import com.huawei.hms.support.api.pay.PurchaseInfoResult;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

public final class PurchaseSignUtils {
    private PurchaseSignUtils() {
    }

    public static String getSignContent(PurchaseInfoRequest request) {
        Map<String, String> fields = new TreeMap<>();
        put(fields, "appId", request.getAppId());
        put(fields, "merchantId", request.getMerchantId());
        put(fields, "priceType", request.getPriceType());
        put(fields, "pageNo", String.valueOf(request.getPageNo()));
        put(fields, "ts", String.valueOf(request.getTs()));
        return join(fields);
    }

    public static String sign(String content, String privateKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean checkSign(PurchaseInfoResult result, String publicKey) {
        if (result == null || result.getSign() == null)
            return false;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            signature.update(resultContent(result).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(result.getSign(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private static String resultContent(PurchaseInfoResult result) {
        StringBuilder content = new StringBuilder("pageCount=").append(result.getPageCount());
        if (result.getPurchaseInfoList() != null) {
            for (PurchaseInfo info : result.getPurchaseInfoList()) {
                Map<String, String> fields = new TreeMap<>();
                put(fields, "appId", info.getAppId());
                put(fields, "merchantId", info.getMerchantId());
                put(fields, "productId", info.getProductId());
                put(fields, "requestId", info.getRequestId());
                put(fields, "tradeTime", String.valueOf(info.getTradeTime()));
                content.append('&').append(join(fields));
            }
        }
        return content.toString();
    }

    private static void put(Map<String, String> fields, String key, String value) {
        if (value != null)
            fields.put(key, value);
    }

    private static String join(Map<String, String> fields) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (content.length() > 0)
                content.append('&');
            content.append(field.getKey()).append('=').append(field.getValue());
        }
        return content.toString();
    }
}
