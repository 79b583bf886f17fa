/*
 * Stand-in for ba.localpoint.utils.AndroidPublisherHelper. The real helper asks Google's Play
 * Developer API (androidpublisher) for the expiry date of a Play subscription, which needs service
 * credentials the app cannot hold. This stand-in asks nothing and always answers no date (null), so
 * every Play subscription counts as unpaid: IAPManager then leaves User.iapExpirationDate unchanged.
 */
package ba.localpoint.utils

import java.util.Date

object AndroidPublisherHelper {

    /**
     * Calls completion at once, on the calling thread, with null.
     */
    fun getExpirationDate(purchaseToken: String, sku: String, completion: (Date?) -> Unit) {
        completion(null)
    }
}
