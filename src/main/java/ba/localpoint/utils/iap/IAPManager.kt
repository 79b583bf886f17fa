/*
 * Wraps one Play Billing client to start purchases of three product kinds and to turn the
 * purchases the store reports into a single expiration date on User. The public entry points
 * purchase, isSubscribed and refresh each store a callback in the shared completion field, connect
 * the client if it is not ready, then either launch a billing flow or run queryPurchase. A
 * finished billing flow comes back through onPurchasesUpdated, which runs queryPurchase, and
 * queryPurchase invokes whatever completion is stored once both its in-app and subscription checks
 * have reported back. Billing calls here assume a ready client, so the connection step must come
 * first.
 */
package ba.localpoint.utils.iap

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.Toast

import ba.localpoint.App
import ba.localpoint.model.iap.DailyPassIAP
import ba.localpoint.model.iap.EpaperIAP
import ba.localpoint.model.iap.IAP
import ba.localpoint.model.iap.SubscriptionIAP
import ba.localpoint.model.user.User
import ba.localpoint.utils.AndroidPublisherHelper
import ba.localpoint.utils.DispatchGroup
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * The object keeps a BillingClient built from the application context for the whole process, so
 * the lint warning about a static context holder is silenced here.
 */
@SuppressLint("StaticFieldLeak")
object IAPManager : PurchasesUpdatedListener {
    /**
     * One slot shared by every entry point: a later call replaces an earlier caller's callback,
     * and only the callback stored when queryPurchase finishes is run.
     */
    var completion: (() -> Unit)? = null
    /**
     * Written in onPurchasesUpdated, so it holds the last purchase of the most recent successful
     * batch; nothing in this object reads it.
     */
    var lastPurchase: Purchase? = null

    /**
     * Built once when the object is first touched, with this object as the purchases listener.
     * Pending purchases are accepted, and the checks below ignore them until their state becomes
     * PURCHASED.
     */
    private val billingClient = BillingClient.newBuilder(App.context)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * Reads the client's owned in-app purchases and then its owned subscriptions, checks each one,
     * and runs completion after both lists are done. The outer group is entered once per list and
     * left once per list on every branch, including an empty or null list.
     */
    val queryPurchase:() -> Unit = {
        val purchasesGroup = DispatchGroup()
        purchasesGroup.enter()

        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        result.purchasesList?.let { purchasesList ->
            if (purchasesList.isEmpty())
                // Nothing to check, so the in-app half of the outer group is released at once.
                purchasesGroup.leave()
            else {
                // A fresh group per list counts the asynchronous checks, because their callbacks
                // arrive later on the billing callbacks.
                val checkSubscriptionsGroup = DispatchGroup()
                purchasesList.forEach { purchase ->
                    checkSubscriptionsGroup.enter()
                    // Consumes one-time products and, for the daily pass, extends the stored
                    // expiration before calling back.
                    checkIAPPurchase(purchase) {
                        checkSubscriptionsGroup.leave()
                    }
                }

                // Fires after every purchase in this list has called back, and only then releases
                // this list's share of the outer group.
                checkSubscriptionsGroup.notify {
                    purchasesGroup.leave()
                }
            }
        } ?: purchasesGroup.leave()

        purchasesGroup.enter()

        val resultSubscriptions = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        resultSubscriptions.purchasesList?.let { purchasesList ->
            if (purchasesList.isEmpty())
                purchasesGroup.leave()
            else {
                val checkSubscriptionsGroup = DispatchGroup()
                purchasesList.forEach { purchase ->
                    checkSubscriptionsGroup.enter()
                    // Subscriptions are not consumed; their end date is looked up through
                    // AndroidPublisherHelper instead.
                    checkSubscriptionPurchase(purchase) {
                        checkSubscriptionsGroup.leave()
                    }
                }

                checkSubscriptionsGroup.notify {
                    purchasesGroup.leave()
                }
            }
        } ?: purchasesGroup.leave()

        purchasesGroup.notify {
            // Read at notify time, so a completion stored by a later call in the meantime is the
            // one that runs.
            completion?.let { it() }
        }
    }

    /**
     * Purchases in any state other than PURCHASED are skipped with an immediate callback. A
     * purchase is matched by SKU against the configured e-paper and daily-pass products, and a
     * null config entry means that product is not matched.
     */
    private fun checkIAPPurchase(purchaseItem: Purchase, completion: () -> Unit) {
        if (purchaseItem.purchaseState != Purchase.PurchaseState.PURCHASED) {
            completion()
            return
        }

        val epaperIAP = Config.IAP.epaperIAP
        if (epaperIAP != null && purchaseItem.skus.contains(epaperIAP.id)) {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseItem.purchaseToken)
                .build()
            // The e-paper purchase is consumed so the same product can be bought again. The
            // callback runs whatever the consume result is, and no date is changed.
            billingClient.consumeAsync(consumeParams, object : ConsumeResponseListener {
                override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                    completion()
                }
            })
        }

        val dailyPassIAP = Config.IAP.dailyPassIAP
        if (dailyPassIAP != null && purchaseItem.skus.contains(dailyPassIAP.id)) {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseItem.purchaseToken)
                .build()
            billingClient.consumeAsync(consumeParams, object : ConsumeResponseListener {
                override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                    // Time is granted only when the consume succeeded, so a failed consume leaves
                    // the stored date as it was.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val cal: Calendar = Calendar.getInstance()
                        cal.setTime(Date())
                        // Adds one calendar day at the current clock time, with Calendar carrying
                        // over month and year ends: bought at 10:00 on the 31st, it expires at
                        // 10:00 on the 1st.
                        cal.add(Calendar.DATE, 1)
                        val expirationDate = cal.time

                        User.iapExpirationDate?.let {
                            // Keeps the later date. If the stored date is tomorrow at 09:00 and
                            // now plus a day is tomorrow at 10:00, the new one wins. A stored
                            // subscription end a month away is left alone.
                            if (expirationDate >= it)
                                User.iapExpirationDate = expirationDate
                        } ?: run {
                            User.iapExpirationDate = expirationDate
                        }

                        // Persists the user after the date may have changed.
                        User.save()
                    }

                    completion()
                }
            })
        }
    }

    /**
     * Looks up the end date for the purchase token and the purchase's first SKU only, and does not
     * look at the purchase state first.
     */
    private fun checkSubscriptionPurchase(purchaseItem: Purchase, completion: () -> Unit) {
        AndroidPublisherHelper.getExpirationDate(purchaseItem.purchaseToken, purchaseItem.skus.first()) { expirationDate ->
            expirationDate?.let { expirationDate ->
                User.iapExpirationDate?.let {
                    // Same later-date rule as the daily pass, so a shorter subscription never cuts
                    // an existing longer expiration.
                    if (expirationDate >= it)
                        User.iapExpirationDate = expirationDate
                } ?: run {
                    User.iapExpirationDate = expirationDate
                }
                User.save()
                completion()
            } ?: run {
                // No date came back, so the user record is left unchanged and not saved.
                completion()
            }
        }
    }

    /**
     * The given completion is not called here; it runs only when a later queryPurchase finishes,
     * normally after onPurchasesUpdated. An IAP of none of the three handled types launches
     * nothing.
     */
    fun purchase(activity: Activity, iap: IAP, completion: () -> Unit) {
        this.completion = completion
        if (billingClient.isReady) {
            if (iap is EpaperIAP)
                purchaseEpaper(iap, activity)
            else if (iap is SubscriptionIAP)
                // Resolves to the purchase property below, which takes (IAP, Activity), not to
                // this three-argument function.
                purchase(iap, activity)
            else if (iap is DailyPassIAP)
                purchaseDailyPass(iap, activity)
        } else {
            // A disconnect during setup is ignored here, so the stored completion is not run.
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // On a failed setup only a toast is shown, and completion is not run.
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        if (iap is EpaperIAP)
                            purchaseEpaper(iap, activity)
                        else if (iap is SubscriptionIAP)
                            purchase(iap, activity)
                        else if (iap is DailyPassIAP)
                            purchaseDailyPass(iap, activity)
                    } else
                        Toast.makeText(activity, Strings.billing_unavaliable, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Queries the SKU as a subscription and launches the store sheet with the first details
     * returned. With no details, nothing is launched and the billing result is not inspected. The
     * outcome arrives later through onPurchasesUpdated.
     */
    val purchase:(IAP, Activity) -> Unit = { iap, activity ->
        val skuList: ArrayList<String> = ArrayList()
        skuList.add(iap.id)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()
        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                skuDetailsList?.firstOrNull()?.let { skuDetails ->
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                }
            }
        })
    }

    /**
     * Same flow as purchaseEpaper, with the SKU queried as an in-app product.
     */
    val purchaseDailyPass:(IAP, Activity) -> Unit = { iap, activity ->
        val skuList: ArrayList<String> = ArrayList()
        skuList.add(iap.id)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                skuDetailsList?.firstOrNull()?.let { skuDetails ->
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                }
            }
        })
    }

    /**
     * The SKU is queried as an in-app product, so it can be consumed after purchase.
     */
    val purchaseEpaper:(IAP, Activity) -> Unit = { iap, activity ->
        val skuList: ArrayList<String> = ArrayList()
        skuList.add(iap.id)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                skuDetailsList?.firstOrNull()?.let { skuDetails ->
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                }
            }
        })
    }

    /**
     * On a disconnect or a failed setup, the caller's callback is run directly, so it hears back
     * without any purchases being checked.
     */
    fun isSubscribed(onCompletion: () -> Unit) {
        this.completion = onCompletion
        if (billingClient.isReady) {
            queryPurchase()
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    onCompletion()
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK)
                        queryPurchase()
                    else
                        onCompletion()
                }
            })
        }
    }

    /**
     * Same as isSubscribed, except that a failed setup shows a toast from the application context
     * and a disconnect does nothing, so completion is not run on those paths.
     */
    fun refresh(completion: () -> Unit) {
        this.completion = completion
        if (billingClient.isReady) {
            queryPurchase()
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {

                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK)
                        queryPurchase()
                    else
                        Toast.makeText(App.context, Strings.billing_unavaliable, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Cancelled or failed results, and a null list, are ignored. Each purchase in an OK batch runs
     * the whole reconciliation again, so a batch of two runs queryPurchase twice and the stored
     * completion twice.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { purchase ->
                lastPurchase = purchase
                queryPurchase()
            }
        }
    }
}
