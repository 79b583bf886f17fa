/*
 * Reads a banner's "enable" flag and URL from its JSON object on every access.
 */
package ba.localpoint.utils.config

import org.json.JSONObject

class Banner(private val jsonObject: JSONObject) {
    val enabled: Boolean
        get() = jsonObject.getBoolean("enable")
    val url: String
        get() = jsonObject.getString("url")
}
