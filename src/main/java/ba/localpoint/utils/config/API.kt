/*
 * Wraps the API section of the JSON configuration. Each call's settings object is taken once in
 * the constructor from a named nested object, while base URLs and endpoints are read from JSON
 * again on every access. A missing nested key makes construction throw JSONException.
 */
package ba.localpoint.utils.config

import org.json.JSONObject

class API(private val jsonObject: JSONObject) {

    // With UI settings enabled the base URL is built per publisher
    val baseUrl: String get() {
        // With UI settings on, current must be non-null or this throws; for example, a base of
        // api/ and a publisher ABC give api/abc/, lowercased using the default locale.
        return if(!Config.publisher.enableUISettings) {
            jsonObject.getString("base_url")
        }else {
            "${jsonObject.getString("base_url_no_publisher")}${Config.publisher.current!!.toLowerCase()}/"
        }
    }

    inner class APICall(private val jsonObject: JSONObject) {
        /**
         * An absent endpoint yields an empty string rather than an error.
         */
        val endpoint: String
            get() = if (jsonObject.has("endpoint")) {
                jsonObject.getString("endpoint")
            } else {
                ""
            }


        /**
         * Falls back to the global Config.API base URL, not this enclosing instance, so the two
         * give the same result only when they are the same object.
         */
        val baseURL: String
            get() = if (jsonObject.has("base_url")) {
                jsonObject.getString("base_url")
            } else {
                Config.API.baseUrl
            }
    }

    val getArticles = APICall(jsonObject.getJSONObject("get_articles"))
    val getArticle = APICall(jsonObject.getJSONObject("get_article"))
    val getArticleV2 = APICall(jsonObject.getJSONObject("get_article_v2"))
    val login = APICall(jsonObject.getJSONObject("login"))
    val refreshLogin = APICall(jsonObject.getJSONObject("refresh_login"))
    val register = APICall(jsonObject.getJSONObject("register"))
    val getTiles = APICall(jsonObject.getJSONObject("get_tiles"))
    val getAllTiles = APICall(jsonObject.getJSONObject("get_all_tiles"))
    val getEditions = APICall(jsonObject.getJSONObject("get_editions"))
    val getFrames = APICall(jsonObject.getJSONObject("get_frames"))
    val getComments = APICall(jsonObject.getJSONObject("get_comments"))
    val postComment = APICall(jsonObject.getJSONObject("post_comment"))
    val registerSubscription = APICall(jsonObject.getJSONObject("registerSubscription"))
    val registerDigitalAccess = APICall(jsonObject.getJSONObject("registerDigitalAccess"))
    val getAdData = APICall(jsonObject.getJSONObject("get_ad_data"))
    val getAdFrames = APICall(jsonObject.getJSONObject("get_ad_frames"))
    val getGallery = APICall(jsonObject.getJSONObject("get_gallery"))
    val postSupportRequest = APICall(jsonObject.getJSONObject("post_support_request"))
    val postErrorSupportRequest = APICall(jsonObject.getJSONObject("post_error_support_request"))


}
