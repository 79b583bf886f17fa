/*
 * Robolectric fakes for paid content. PaidBillingBuilder replaces BillingClient.Builder.build, so
 * the app receives PaidBillingClient, which reports itself connected, prices every asked SKU at
 * 4.99 EUR and completes any billing flow at once. A flow buys from the SKU list of the last
 * querySkuDetailsAsync, stores the purchase under that query's type and passes it to
 * IAPManager.onPurchasesUpdated. queryPurchases then returns that purchase until consumeAsync
 * removes it by token. PaidPublisherHelper makes expiry lookups report thirty days ahead, so a
 * bought subscription counts as running.
 */
package ba.localpoint.utils.iap

import android.app.Activity
import ba.localpoint.utils.AndroidPublisherHelper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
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
class PaidBillingClient : BillingClient() {
    /**
     * One OK result, returned by every call here and passed to every listener.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    /**
     * Purchases keyed by SKU type, because queryPurchases asks by type.
     */
    private val owned = mutableMapOf<String, MutableList<Purchase>>()
    /**
     * Last SKU query; launchBillingFlow reads it, so a query has to run before any flow.
     */
    private var asked: SkuDetailsParams? = null

    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    /**
     * Calls the listener synchronously, so the app's setup callback runs inside startConnection.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    override fun endConnection() {}
    override fun isFeatureSupported(feature: String) = ok

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        asked = params
        // One SkuDetails per asked SKU, built from JSON with the same price of 4990000 micros for
        // each.
        listener.onSkuDetailsResponse(ok, params.skusList.map {
            SkuDetails("""{"productId":"$it","type":"${params.skuType}","price":"4.99 EUR","price_amount_micros":4990000,"price_currency_code":"EUR"}""")
        }.toMutableList())
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Buys the first SKU of the last query, whatever the BillingFlowParams name.
        val sku = asked!!.skusList.first()
        // Token and signature follow the SKU: for SKU x they are token-x and signature-x, and the
        // purchase time is now.
        val purchase = Purchase("""{"orderId":"GPA.3300-1","packageName":"ba.localpoint","productId":"$sku","purchaseTime":${Date().time},"purchaseState":0,"purchaseToken":"token-$sku"}""", "signature-$sku")
        owned.getOrPut(asked!!.skuType) { mutableListOf() }.add(purchase)
        // The app hears of the purchase before launchBillingFlow returns.
        IAPManager.onPurchasesUpdated(ok, mutableListOf(purchase))
        return ok
    }

    /**
     * A type with nothing bought gives an empty list with an OK result.
     */
    override fun queryPurchases(type: String) = Purchase.PurchasesResult(ok, owned[type].orEmpty())

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // Drops the token from every type's list, so a consumed item is no longer returned as
        // owned.
        owned.values.forEach { list -> list.removeAll { it.purchaseToken == params.purchaseToken } }
        listener.onConsumeResponse(ok, params.purchaseToken)
    }

    /**
     * Acknowledge, price change and both history queries never call their listener.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {}
    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) {}
    override fun queryPurchaseHistoryAsync(type: String, listener: PurchaseHistoryResponseListener) {}
    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) {}
}

/** Test only: the app's BillingClient.newBuilder(...).build() gives it the store above. */
@Implements(className = "com.android.billingclient.api.BillingClient\$Builder", isInAndroidSdk = false)
class PaidBillingBuilder {
    @Implementation
    fun build(): BillingClient = PaidBillingClient()
}

/** Test only: Google's subscription API answers that a bought subscription runs for 30 days. */
@Implements(AndroidPublisherHelper::class, isInAndroidSdk = false)
class PaidPublisherHelper {
    @Implementation
    fun getExpirationDate(purchaseToken: String, sku: String, completion: (Date?) -> Unit) =
        completion(Date(Date().time + 30L * 24 * 3600 * 1000))
}
