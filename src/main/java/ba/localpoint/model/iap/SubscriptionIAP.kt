/*
 * SubscriptionIAP parses a subscription offer exactly as IAP does.
 */
package ba.localpoint.model.iap

import org.json.JSONObject

class SubscriptionIAP(private val jsonObject: JSONObject) : IAP(jsonObject)
