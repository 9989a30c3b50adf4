/*
 * Works out whether the premium product is owned, records the result in PremiumStatus and then
 * tells billing fragments to refresh. Each resume starts with queryOwnedPurchases on the IAP
 * client. An entry that passes the signature check, is in the purchased state and has the first
 * SKU goes through the companion dispatchers into handleOwnedPurchase. When that query returns no
 * purchase list, the activity connects HMSAgent, and onConnect starts a paged purchase-info query
 * whose matches reach handlePurchaseInfo the same way. Both handlers write the purchase token, and
 * every purchase-info callback ends with notifyBillingFragments.
 */
package com.obteren.passwordsafe.ui.views

import android.annotation.SuppressLint
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.support.api.entity.pay.PurchaseInfo
import com.huawei.hms.support.api.entity.pay.PurchaseInfoRequest
import com.huawei.hms.support.api.pay.PurchaseInfoResult
import org.json.JSONException
import com.huawei.android.hms.agent.common.handler.ConnectHandler as HmsConnectCallback
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import unnamed.PremiumStatus
import com.huawei.android.hms.agent.pay.handler.GetPurchaseInfoHandler as PurchaseInfoCallback
import com.huawei.android.hms.agent.pay.PurchaseSignUtils
import unnamed.SignatureVerifier

@SuppressLint("Registered")
open class BaseBillingActivity : AbsBaseBillingActivity(), HmsConnectCallback {

    init {
        // Holds a single product id. The query callbacks match against skuList.first(), while the
        // handlers accept any entry of the list, so the two checks agree only while the list holds
        // this one id.
        skuList = listOf("psfpremium")
    }

    /**
     * Receives the verified owned purchase, or null when none matched. A non-null entry whose
     * productId is in skuList turns premium on and stores its orderID as the purchase token.
     * Otherwise only the token is cleared, and setPremium is not called on that path. Billing
     * fragments are notified in both cases.
     */
    fun handleOwnedPurchase(purchaseData: InAppPurchaseData?) {
        if (purchaseData != null && skuList.contains(purchaseData.productId)) {
            PremiumStatus.setPremium(true)
            PremiumStatus.setPurchaseToken(purchaseData.orderID, applicationContext)
        } else {
            PremiumStatus.setPurchaseToken(null, applicationContext)
        }
        notifyBillingFragments()
    }

    /**
     * Follows the same flow as handleOwnedPurchase, but for the purchase-info query, and the
     * stored token is the entry's requestId rather than an order id.
     */
    fun handlePurchaseInfo(purchaseData: PurchaseInfo?) {
        if (purchaseData != null && skuList.contains(purchaseData.productId)) {
            PremiumStatus.setPremium(true)
            PremiumStatus.setPurchaseToken(purchaseData.requestId, applicationContext)
        } else {
            PremiumStatus.setPurchaseToken(null, applicationContext)
        }
        notifyBillingFragments()
    }

    /**
     * Runs on every resume through checkPurchases. The outcome arrives asynchronously on the task
     * listeners, so the caller gets nothing back directly.
     */
    fun queryOwnedPurchases() {
        val ownedPurchasesReq = OwnedPurchasesReq()
        ownedPurchasesReq.priceType = 1
        val ownedPurchaseTask = Iap.getIapClient(this)
            .obtainOwnedPurchases(ownedPurchasesReq)
        ownedPurchaseTask.addOnSuccessListener(object : OnSuccessListener<OwnedPurchasesResult> {
            override fun onSuccess(ownedPurchasesResult: OwnedPurchasesResult?) {
                if (ownedPurchasesResult != null && ownedPurchasesResult.inAppPurchaseDataList != null) {
                    // The data and signature lists are read at the same index, so entry i of
                    // inAppSignature must belong to entry i of inAppPurchaseDataList.
                    for (i in ownedPurchasesResult.inAppPurchaseDataList.indices) {
                        val inAppPurchaseData = ownedPurchasesResult.inAppPurchaseDataList[i] as String
                        val inAppSignature = ownedPurchasesResult.inAppSignature[i] as String

                        // the purchase is accepted if either of the two public keys verifies it
                        var isSignatureValid = SignatureVerifier.verify(
                            inAppPurchaseData,
                            inAppSignature,
                            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsacDQptM9/ibICYQWW+mrrwt0PTvU2vTvMu9fwHEyg25JWSawBCRr4kpwk494mGkVz82FMW95YxlKg9U9nM2rQyCNuA0glhIhP7/mGJkLI6Tz/+o02L2JQRriqaOKIw/Dl5nrrtMRot6rnp1tjjYCYkvTOXuZ4gRi3fvlFK1k69mB5Z1kWO99ojo+CUn8niG4+i9QR84w18JNIZUDXOeMr6rP7Trm5o1HQG4EfHKB1c4K1Bj+smUyATDIKV+n5gigj8BLPoBeSZze60U4c4LuIEHbuvyUTFDIXBr4FQ5jdwNo7jixxd+HHd0648EUQORiyCIon4P5qj3CWTAAg5GjQIDAQAB"
                        )
                        // The second key is tried only when the first one rejects the signature,
                        // and either key passing marks the entry valid.
                        if (!isSignatureValid) {
                            isSignatureValid = SignatureVerifier.verify(
                                inAppPurchaseData,
                                inAppSignature,
                                "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAqxBP6htz3K3F5ysfJJdwVXDq40FkSR4laIwlgAWoIBelht5jcNkO6kz9GSGyMXjRJO4QnhTP5cxQKlUHFexoU8LVIMac8GNm14dOiYv3AYm31J0Nmq8j/+KE4JTRhDG9YwHr/Jv47qVCqCD23sht0D94SJLgdmrlbAVsOCrl26RVrJXZEsgkEbagA4anzWQbbHqs82lVQegQi28egwYdgzCwlF5ceGfSE4YeGzhn0cTOEpvD/VXCrXSyoeUT5ovC0ZjYH5Nopc9LGm3rWLr/hBlTerU+A0W+y5zpf33kFe5FMbNeWqLiYmVrNW2+fxhECU/Bau7RRyKMJX69Xx5+z0FwjngZdUrILJFUqbyRbpwpcuY7VSPtkYPol4dtHjLw8WJ8EzAsYO130sPHDrxnc+djU0Y7LYtKOVzSatG62LXIEUgvDPJd5xiopHvliDZOHe23dI0w0W/SVKWpRDJiJ61DssALcS+HG54JJajUPD+VfdOWihk4jQ92ud0jdPPxAgMBAAE="
                            )
                        }

                        if (isSignatureValid) {
                            try {
                                // Parsing the JSON can throw. A malformed entry is skipped by the
                                // empty catch, and the loop moves on to the next one.
                                val inAppPurchaseDataBean =
                                    InAppPurchaseData(inAppPurchaseData)
                                val state = inAppPurchaseDataBean.purchaseState
                                this@BaseBillingActivity.javaClass.simpleName.let {
                                    "PURCHASE STATE >>> $state"
                                }
                                // state 0: the product has been purchased
                                if (state == 0 &&
                                    inAppPurchaseDataBean.productId == this@BaseBillingActivity.skuList.first()
                                ) {
                                    // The return leaves onSuccess altogether, so a match skips
                                    // both the null dispatch below and the HMSAgent fallback. Only
                                    // the first matching entry is used.
                                    dispatchPurchase(
                                        this@BaseBillingActivity,
                                        inAppPurchaseDataBean
                                    )
                                    return
                                }
                            } catch (e: JSONException) {
                            }
                        }
                    }

                    // Reached when the list exists but no entry passed the signature, state and
                    // product checks; this clears the stored token.
                    dispatchPurchase(this@BaseBillingActivity, null)
                }
                // Fallback: when the result or its list is null, or the list is empty, HMSAgent is
                // connected, and onConnect then starts the paged purchase-info query. A non-empty
                // list without a match does not take this path.
                val skusPurchased = ownedPurchasesResult?.inAppPurchaseDataList
                if (skusPurchased.isNullOrEmpty()) {
                    HMSAgent.connect(this@BaseBillingActivity, this@BaseBillingActivity)
                }
            }
        })


        // set fail callback
        ownedPurchaseTask.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                if (e is IapApiException) {
                    val iapApiException = e
                    val returnCode = iapApiException.statusCode
                    // Only this status code clears the stored token. Any other code, and any
                    // exception that is not an IapApiException, leaves the stored status as it
                    // was.
                    if (returnCode == 60050) {
                        PremiumStatus.setPurchaseToken(
                            null,
                            applicationContext
                        )
                    }
                }
            }
        })
    }

    /**
     * Fetches one page of purchase records through HMSAgent and recurses for the pages that
     * follow; the first call comes from queryFirstPurchasePage with page 1.
     */
    fun queryPurchaseInfo(pageNo: Long) {
        val info = PurchaseInfoRequest()
        info.appId = "YOUR_APP_ID"
        info.merchantId = "YOUR_MERCHANT_ID"
        info.priceType = "3"
        info.pageNo = pageNo
        info.ts = System.currentTimeMillis()
        // The sign field is computed last, from getSignContent over the request as it was filled
        // in above.
        info.sign = PurchaseSignUtils.sign(
            PurchaseSignUtils.getSignContent(info),
            "YOUR_PRIVATE_KEY"
        )

        HMSAgent.Pay.getPurchaseInfo(info, object : PurchaseInfoCallback {
            override fun onResult(rtnCode: Int, rsp: PurchaseInfoResult?) {
                if (rsp != null) {
                    // Entries are processed only when a response exists, rtnCode is 0 and the
                    // response signature checks out against the public key. Every other outcome
                    // falls through to the notify call at the end.
                    if (rtnCode == 0) {
                        // use HMS Core public key to check the signature of the response return value
                        val CheckSign: Boolean =
                            PurchaseSignUtils.checkSign(
                                rsp,
                                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsacDQptM9/ibICYQWW+mrrwt0PTvU2vTvMu9fwHEyg25JWSawBCRr4kpwk494mGkVz82FMW95YxlKg9U9nM2rQyCNuA0glhIhP7/mGJkLI6Tz/+o02L2JQRriqaOKIw/Dl5nrrtMRot6rnp1tjjYCYkvTOXuZ4gRi3fvlFK1k69mB5Z1kWO99ojo+CUn8niG4+i9QR84w18JNIZUDXOeMr6rP7Trm5o1HQG4EfHKB1c4K1Bj+smUyATDIKV+n5gigj8BLPoBeSZze60U4c4LuIEHbuvyUTFDIXBr4FQ5jdwNo7jixxd+HHd0648EUQORiyCIon4P5qj3CWTAAg5GjQIDAQAB"
                            )
                        val checkSignMessage = "getPurchaseInfo: pageNo=$pageNo checkSign=$CheckSign"
                        if (CheckSign) {
                            val purchaseInfoList: MutableList<PurchaseInfo>? =
                                rsp.purchaseInfoList
                            if (purchaseInfoList != null) {
                                for (subPurchaseInfo in purchaseInfoList) {
                                    val requestId = subPurchaseInfo.requestId
                                    val appId = subPurchaseInfo.appId
                                    val merchantId = subPurchaseInfo.merchantId
                                    val productId = subPurchaseInfo.productId

                                    val purchaseMessage = "getPurchaseInfo: tradeTime=" + subPurchaseInfo.tradeTime +
                                            "\n\t productId=" + productId +
                                            "\n\t cpid=" + merchantId +
                                            "\n\t appid=" + appId +
                                            "\n\t requestId=" + requestId

                                    // Only the first entry carrying the first SKU's product id is
                                    // dispatched, and the loop stops there.
                                    if (productId == this@BaseBillingActivity.skuList.first()) {
                                        dispatchPurchaseInfo(
                                            this@BaseBillingActivity,
                                            subPurchaseInfo
                                        )
                                        break
                                    }
                                }
                                dispatchPurchaseInfo(
                                    this@BaseBillingActivity,
                                    null
                                )
                            }

                            // read next page until the end
                            if (pageNo < rsp.pageCount) {
                                // Paging continues while pageNo is below pageCount. With pageCount
                                // 3, requests run for pages 1, 2 and 3, each with its own
                                // callback. A null response, a non-zero rtnCode or a failed
                                // signature on any page ends the chain at that page.
                                queryPurchaseInfo(pageNo + 1)
                            }
                        } else {
                            val failMessage =
                                "getPurchaseInfo: pageNo=$pageNo 验签失败，请检查公钥是否正确。如果确认无误，请联系华为方支持"
                        }
                    } else {
                        val errorMessage =
                            "getPurchaseInfo: pageNo=" + pageNo + " result=null code=" +
                                    rtnCode + " errMsg=" + rsp.status.statusMessage
                    }
                } else {
                    val errorMessage =
                        "getPurchaseInfo: pageNo=" + pageNo + " result=null code=" + rtnCode
                }
                // Runs on every callback whatever its outcome, so fragments refresh once for each
                // page received.
                notifyBillingFragments()
            }
        })
    }

    /**
     * Called from onResume. It always starts with the owned-purchases query, and the purchase-info
     * path is reached only through that query's fallback.
     */
    fun checkPurchases() {
        queryOwnedPurchases()
    }

    /**
     * Empty by default, for subclasses to override.
     */
    open fun onBillingClientSetupFinished() {

    }

    open fun onBillingClientSetupFailed(billingResponseCode: Int?) {

    }

    fun queryFirstPurchasePage() {
        queryPurchaseInfo(1L)
    }

    override fun onResume() {
        super.onResume()
        checkPurchases()
    }

    /**
     * Called by HMSAgent after the connect started in the owned-purchases fallback. The result
     * code is not checked, so the first purchase-info page is requested whatever its value.
     */
    override fun onConnect(result: Int) {
        val connectMessage = "HMS connect end:$result"
        queryFirstPurchasePage()
    }

    companion object {
        @JvmStatic
        fun dispatchPurchase(activity: BaseBillingActivity, purchaseData: InAppPurchaseData?) {
            activity.handleOwnedPurchase(purchaseData)
        }

        @JvmStatic
        fun dispatchPurchaseInfo(activity: BaseBillingActivity, purchaseData: PurchaseInfo?) {
            activity.handlePurchaseInfo(purchaseData)
        }

    }

}
