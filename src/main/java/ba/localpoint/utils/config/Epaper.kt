/*
 * Reads the e-paper "enable" flag, URL and ui string from JSON on every access.
 */
package ba.localpoint.utils.config

import org.json.JSONObject

class Epaper(private val jsonObject: JSONObject) {
    val enabled: Boolean
        get() = jsonObject.getBoolean("enable")
    val url: String
        get() = jsonObject.getString("url")
    val ui: String
        get() = jsonObject.getString("ui")
}
