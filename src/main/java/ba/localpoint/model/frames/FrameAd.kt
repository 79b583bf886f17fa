/*
 * Reads optional ad attributes from one JSON object, such as contact details, image, map, share
 * and plain links, and a title. Any key that is missing, or that getString cannot read, leaves its
 * property null.
 */
package ba.localpoint.model.frames

import org.json.JSONObject

data class FrameAd(private val jsonObject: JSONObject) {
    var email: String? = null
    var image: String? = null
    var phoneNumber: String? = null
    var mapsUrl: String? = null
    var shareUrl: String? = null
    var url: String? = null
    var title: String? = null

    /**
     * Each key has its own try, so one failed read does not stop the reads after it.
     */
    init {
        try {email = jsonObject.getString("email")} catch (e: Exception) {}
        try {image = jsonObject.getString("image")} catch (e: Exception) {}
        try {phoneNumber = jsonObject.getString("phone_number")} catch (e: Exception) {}
        try {mapsUrl = jsonObject.getString("maps_url")} catch (e: Exception) {}
        try {shareUrl = jsonObject.getString("share_url")} catch (e: Exception) {}
        try {url = jsonObject.getString("url")} catch (e: Exception) {}
        try {title = jsonObject.getString("title")} catch (e: Exception) {}
    }
}
