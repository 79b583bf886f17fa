package ba.localpoint.utils.iap

import android.app.Activity
import ba.localpoint.utils.AndroidPublisherHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Date

/**
 * Test only: a Play store that sells whatever is asked for. The billing flow buys at once and
 * tells IAPManager (the listener the app gives the client), and the purchases are then owned.
 */
@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
class PaidBillingClient {
    companion object {
        private val OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val owned = mutableMapOf<String, MutableList<Purchase>>()
        private var asked: SkuDetailsParams? = null
    }

    @Implementation
    fun isReady() = true

    @Implementation
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(OK)

    @Implementation
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        asked = params
        listener.onSkuDetailsResponse(OK, params.skusList.map {
            SkuDetails("""{"productId":"$it","type":"${params.skuType}","price":"4.99 EUR","price_amount_micros":4990000,"price_currency_code":"EUR"}""")
        }.toMutableList())
    }

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = asked!!.skusList.first()
        val purchase = Purchase("""{"orderId":"GPA.3300-1","packageName":"ba.localpoint","productId":"$sku","purchaseTime":${Date().time},"purchaseState":0,"purchaseToken":"token-$sku"}""", "signature-$sku")
        owned.getOrPut(asked!!.skuType) { mutableListOf() }.add(purchase)
        IAPManager.onPurchasesUpdated(OK, mutableListOf(purchase))
        return OK
    }

    @Implementation
    fun queryPurchases(type: String) = Purchase.PurchasesResult(OK, owned[type].orEmpty())

    @Implementation
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        owned.values.forEach { list -> list.removeAll { it.purchaseToken == params.purchaseToken } }
        listener.onConsumeResponse(OK, params.purchaseToken)
    }
}

/** Test only: Google's subscription API answers that a bought subscription runs for 30 days. */
@Implements(AndroidPublisherHelper::class, isInAndroidSdk = false)
class PaidPublisherHelper {
    @Implementation
    fun getExpirationDate(purchaseToken: String, sku: String, completion: (Date?) -> Unit) =
        completion(Date(Date().time + 30L * 24 * 3600 * 1000))
}
