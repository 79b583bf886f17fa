/*
 * Reads ad rotator settings from JSON on each access; a missing key throws JSONException.
 */
package ba.localpoint.utils.config

import org.json.JSONObject

class AdRotator(private val jsonObject: JSONObject) {

    val enabled: Boolean
        get() = jsonObject.getBoolean("enable")

    val streamFrequency: Int
        get() = jsonObject.getInt("streamFrequency")

    val url: String
        get() = jsonObject.getString("url")
}
