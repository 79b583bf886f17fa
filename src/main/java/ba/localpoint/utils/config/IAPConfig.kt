/*
 * Builds the in-app purchase catalogue from config JSON. The "screen" texts are wrapped at
 * construction. The purchase lists and the optional e-paper and daily-pass products are each built
 * on first access and cached by lazy. Both lists reuse the cached daily-pass product, so the same
 * instance can appear in each.
 */
package ba.localpoint.utils.config

import ba.localpoint.model.iap.DailyPassIAP
import ba.localpoint.model.iap.EpaperIAP
import ba.localpoint.model.iap.IAP
import ba.localpoint.model.iap.SubscriptionIAP
import org.json.JSONObject

class IAPConfig(private val jsonObject: JSONObject) {
    inner class IAPScreenConfig(private val jsonObject: JSONObject) {
        /**
         * optString returns an empty string for a missing key, so these screen fields never throw,
         * unlike most of the config.
         */
        val title: String
            get() = jsonObject.optString("title")
        val backgroundColor: String
            get() = jsonObject.optString("bgColor")
        val URLToS: String
            get() = jsonObject.optString("URLToS")
        val URLPrivacy: String
            get() = jsonObject.optString("URLPrivacy")
        val disclaimer: String
            get() = jsonObject.optString("disclaimer")
    }

    val screen: IAPScreenConfig = IAPScreenConfig(jsonObject.getJSONObject("screen"))

    /**
     * Order is every subscription, then e-paper, then daily pass; for example, two subscriptions
     * with both extras present give four entries.
     */
    val iaps: ArrayList<IAP> by lazy {
        val iaps = ArrayList<IAP>()
        // Subscriptions
        val subscriptions = jsonObject.optJSONArray("subscriptions")
        // optJSONArray returns null when "subscriptions" is absent, which adds none.
        subscriptions?.let {
            for (i in 0..it.length() - 1) {
                val subscription = it.optJSONObject(i)
                iaps.add(SubscriptionIAP(subscription))
            }
        }
        epaperIAP?.let { iaps.add(it) }
        dailyPassIAP?.let { iaps.add(it) }

        return@lazy iaps
    }

    /**
     * Same as iaps but without the e-paper product, so the example above gives three entries.
     */
    val subscriptionIAPs: ArrayList<IAP> by lazy {
        val iaps = ArrayList<IAP>()
        // Subscriptions
        val subscriptions = jsonObject.optJSONArray("subscriptions")
        subscriptions?.let {
            for (i in 0..it.length() - 1) {
                val subscription = it.optJSONObject(i)
                iaps.add(SubscriptionIAP(subscription))
            }
        }
        dailyPassIAP?.let { iaps.add(it) }

        return@lazy iaps
    }

    /**
     * Null when the "epaper" object is empty, or when building the product throws, since any
     * exception is caught here.
     */
    val epaperIAP: EpaperIAP? by lazy {
        try {
            val epaper = jsonObject.optJSONObject("epaper")
            if (epaper.toString() != "{}") {
                EpaperIAP(epaper)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    val dailyPassIAP: DailyPassIAP? by lazy {
        try {
            val dailypass = jsonObject.optJSONObject("dailypass")
            if (dailypass.toString() != "{}") {
                DailyPassIAP(dailypass)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
