/*
 * EpaperIAP parses an e-paper offer exactly as IAP does.
 */
package ba.localpoint.model.iap

import org.json.JSONObject

class EpaperIAP(private val jsonObject: JSONObject) : IAP(jsonObject)
