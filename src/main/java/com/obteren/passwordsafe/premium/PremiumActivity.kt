/*
 * Runs the purchase screen on the in-app purchase client for one non-consumable product, the first
 * entry of skuList. setupBillingClient loads that product's details and queries owned purchases.
 * The loaded ProductInfo is kept in a field, and notifyBillingFragments combines it with the
 * premium status to enable or disable the buy button and show the price. A buy tap creates a
 * purchase intent and starts its resolution under request code 1803. onActivityResult parses the
 * result for that code, checks the purchase signature and reports success or the error.
 */
package com.obteren.passwordsafe.premium

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentSender
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.support.api.client.Status
import com.obteren.passwordsafe.huawei.R
import unnamed.PremiumStatus
import unnamed.SignatureVerifier
import unnamed.ResourceIds as ViewIds
import com.huawei.hmf.tasks.OnFailureListener as pt
import com.huawei.hmf.tasks.OnSuccessListener as qt

class PremiumActivity : AbsPremiumActivity(), View.OnClickListener {
    /**
     * Stays null until a product query returns a non-empty list; while it is null and the user is
     * not premium, the buy button stays disabled.
     */
    private var productInfo: ProductInfo? = null

    override fun notifyBillingFragments() {
        super.notifyBillingFragments()
        // There are three states: premium disables the button and hides the price, a missing
        // product also disables it, and otherwise the button is enabled at full alpha with a
        // subtitle of the form "(price - one-time purchase text)".
        if (PremiumStatus.isPremium()) {
            findViewById<LinearLayout>(ViewIds.btnBuyContainer)?.isEnabled = false
            findViewById<LinearLayout>(ViewIds.btnBuyContainer)?.alpha = 0.65f
            findViewById<TextView>(ViewIds.btnBuySubtitle)?.visibility = View.GONE
        } else if (productInfo == null) {
            findViewById<LinearLayout>(ViewIds.btnBuyContainer)?.isEnabled = false
            findViewById<LinearLayout>(ViewIds.btnBuyContainer)?.alpha = 0.65f
            findViewById<TextView>(ViewIds.btnBuySubtitle)?.visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.btnBuyContainer)?.isEnabled = true
            findViewById<TextView>(ViewIds.btnBuySubtitle)?.text = "(" + productInfo?.price + " - " + resources.getString(R.string.Premium_OneTimePurchase) + ")"
            findViewById<TextView>(ViewIds.btnBuySubtitle)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.btnBuyContainer)?.alpha = 1.0f
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun loadProductInfo() {

        // Only the first id in skuList is requested, as a non-consumable in-app product; an empty
        // skuList makes first() throw.
        val skus = arrayListOf(skuList.first())
        val productInfoReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE
            productIds = skus
        }

        // The task only registers listeners here, so this method returns before product info
        // arrives.
        val task = Iap.getIapClient(this).obtainProductInfo(productInfoReq)
        task.addOnSuccessListener(object : qt<ProductInfoResult> {
            override fun onSuccess(result: ProductInfoResult) {
                val productInfoList: List<ProductInfo>? = result.productInfoList
                val returnCode = result.returnCode
                val status: Status = result.status
                val text = "getProductDetails: returnCode=" + returnCode +
                        " statusCode=" + status.statusCode
                // After the loop, productInfo holds the list's last entry; a null or empty list
                // leaves the field as it was.
                if (productInfoList != null) {
                    var i = 0
                    val size = productInfoList.size
                    while (i < size) {
                        productInfo = productInfoList[i]
                        val txt = "getProductDetails: No=" + productInfo?.productId + "\n Title=" +
                                productInfo?.productName + "\n Desc=" +
                                productInfo?.productDesc + "\n Price=" +
                                productInfo?.price + "\n"
                        i++
                    }
                }
                // The button is refreshed after both success and failure, so a failed query leaves
                // it disabled unless a product was loaded earlier.
                notifyBillingFragments()
            }
        })

        task.addOnFailureListener(object : pt {
            override fun onFailure(e: Exception) {
                // An IapApiException contributes its localized message to the dialog; any other
                // exception is reported as unknown.
                if (e is IapApiException) {
                    val apiException = e
                    val returnCode = apiException.statusCode
                    showMessage(resources.getString(R.string.Purchase_ErrorSetupIAB) + "\n\nResponse: " + apiException.localizedMessage)
                    val txt = "getProductDetails: " + "error=" + returnCode + '\n'
                } else {
                    showMessage(resources.getString(R.string.Purchase_ErrorSetupIAB) + "\n\nResponse: unknown")
                }
                notifyBillingFragments()
            }
        })
    }

    fun onPurchaseSuccess(){
        val message = resources.getString(R.string.Purchase_Thanks)
        showMessage(message)
        notifyBillingFragments()
    }

    fun startPurchase(){
        // This uses the same product id and price type as the info query, so the purchase targets
        // the product whose price is shown.
        val req = PurchaseIntentReq().apply {
            productId = skuList.first()
            priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE
        }
        val task = Iap.getIapClient(this).createPurchaseIntent(req)


        task.addOnSuccessListener(object : qt<PurchaseIntentResult> {
            override fun onSuccess(result: PurchaseIntentResult) {
                val status = result.status
                // Only a status with a resolution opens the purchase UI, and its outcome comes
                // back to onActivityResult under request code 1803.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(this@PremiumActivity, 1803)
                    } catch (exp: IntentSender.SendIntentException) {
                    }
                }
            }
        })

        task.addOnFailureListener(object : pt {
            override fun onFailure(e: Exception) {
                if (e is IapApiException) {
                    val apiException = e
                    val returnCode = apiException.status
                    val statusCode = apiException.statusCode
                    // The error dialog lists the API status, its numeric code and the localized
                    // message under the purchase error text.
                    val message = resources.getString(R.string.Purchase_ErrorPurchase) +
                            "\nstatus=" + returnCode + "\ncode=" + statusCode + "\n" +
                            apiException.localizedMessage
                    showMessage(message)
                } else {
                    showMessage(resources.getString(R.string.Purchase_ErrorPurchase) + ", unknown")
                }
            }
        })
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
            // Results for other request codes go only to super, and a null intent for 1803 returns
            // without any message.
            if (requestCode == 1803) {
                if (data == null){
                    return
                }
                val purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data)
                when (purchaseResultInfo.returnCode) {

                    OrderStatusCode.ORDER_STATE_SUCCESS -> {
                        val inAppPurchaseData = purchaseResultInfo.inAppPurchaseData
                        val inAppPurchaseDataSignature = purchaseResultInfo.inAppDataSignature
                        // the purchase is accepted if either of the two public keys verifies the signature
                        val verfied = SignatureVerifier.verify(inAppPurchaseData, inAppPurchaseDataSignature, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsacDQptM9/ibICYQWW+mrrwt0PTvU2vTvMu9fwHEyg25JWSawBCRr4kpwk494mGkVz82FMW95YxlKg9U9nM2rQyCNuA0glhIhP7/mGJkLI6Tz/+o02L2JQRriqaOKIw/Dl5nrrtMRot6rnp1tjjYCYkvTOXuZ4gRi3fvlFK1k69mB5Z1kWO99ojo+CUn8niG4+i9QR84w18JNIZUDXOeMr6rP7Trm5o1HQG4EfHKB1c4K1Bj+smUyATDIKV+n5gigj8BLPoBeSZze60U4c4LuIEHbuvyUTFDIXBr4FQ5jdwNo7jixxd+HHd0648EUQORiyCIon4P5qj3CWTAAg5GjQIDAQAB") ||
                                SignatureVerifier.verify(inAppPurchaseData, inAppPurchaseDataSignature, "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAqxBP6htz3K3F5ysfJJdwVXDq40FkSR4laIwlgAWoIBelht5jcNkO6kz9GSGyMXjRJO4QnhTP5cxQKlUHFexoU8LVIMac8GNm14dOiYv3AYm31J0Nmq8j/+KE4JTRhDG9YwHr/Jv47qVCqCD23sht0D94SJLgdmrlbAVsOCrl26RVrJXZEsgkEbagA4anzWQbbHqs82lVQegQi28egwYdgzCwlF5ceGfSE4YeGzhn0cTOEpvD/VXCrXSyoeUT5ovC0ZjYH5Nopc9LGm3rWLr/hBlTerU+A0W+y5zpf33kFe5FMbNeWqLiYmVrNW2+fxhECU/Bau7RRyKMJX69Xx5+z0FwjngZdUrILJFUqbyRbpwpcuY7VSPtkYPol4dtHjLw8WJ8EzAsYO130sPHDrxnc+djU0Y7LYtKOVzSatG62LXIEUgvDPJd5xiopHvliDZOHe23dI0w0W/SVKWpRDJiJ61DssALcS+HG54JJajUPD+VfdOWihk4jQ92ud0jdPPxAgMBAAE=")
                        // Only a verified purchase refreshes the button and shows the thanks
                        // message; a failed check reports a signature error instead.
                        if(verfied) {
                            notifyBillingFragments()
                            onPurchaseSuccess()
                        } else {
                            showMessage(resources.getString(R.string.Purchase_ErrorPurchase) + ", Signature check failed")
                        }
                    }

                    OrderStatusCode.ORDER_STATE_CANCEL -> {
                        // cancelled: nothing to show
                    }

                    OrderStatusCode.ORDER_PRODUCT_OWNED -> {
                        // An already-owned product is reported as an error, and then the owned
                        // purchases are looked up again.
                        showMessage(resources.getString(R.string.Purchase_ErrorPurchase) + " Item already owned");
                        queryOwnedPurchases()
                    }


                    else -> {
                        // Any other return code shows the code together with the client's error
                        // message.
                        showMessage(resources.getString(R.string.Purchase_ErrorPurchase) + " returnCode=" + purchaseResultInfo.returnCode + ", " + purchaseResultInfo.errMsg)
                    }
                }
            }
    }

    override fun onClick(view: View?) {
        // Only the buy container starts a purchase; other views fall through to the base handler,
        // which does nothing.
        when{
            (view?.id == R.id.btnBuyContainer) -> startPurchase()
            else -> super.onClick(view)
        }
    }

    override fun setupBillingClient() {
        super.setupBillingClient()
        // loadProductInfo returns after registering its listeners, so queryOwnedPurchases starts
        // without waiting for the product details.
        loadProductInfo()
        queryOwnedPurchases()
    }
}
