/*
 * DailyPassIAP parses a daily pass offer exactly as IAP does.
 */
package ba.localpoint.model.iap

import org.json.JSONObject

class DailyPassIAP(private val jsonObject: JSONObject) : IAP(jsonObject)
