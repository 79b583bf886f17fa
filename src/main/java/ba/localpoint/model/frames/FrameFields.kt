/*
 * Parses one frame's bounds and optional category from a JSON result object when it is built. The
 * id, page number and title are read again from that object on each call.
 */
package ba.localpoint.model.frames

import org.json.JSONObject

data class FrameFields(private val jsonObject: JSONObject) {
    var left: Int = 0
    var top: Int = 0
    var right: Int = 0
    var bottom: Int = 0
    var category: String? = null

    init {
        // Bounds come first from a "frames" array in the order left, top, right, bottom. If that
        // read fails, separate keys are read instead, and a failure there is thrown to the caller.
        try {
            val jsonArray = jsonObject.getJSONArray("frames")
            left = jsonArray.getInt(0)
            top = jsonArray.getInt(1)
            right = jsonArray.getInt(2)
            bottom = jsonArray.getInt(3)
        } catch (e: Exception) {
            left = jsonObject.getInt("left")
            top = jsonObject.getInt("top")
            right = jsonObject.getInt("right")
            bottom = jsonObject.getInt("bottom")
        }

        try {category = jsonObject.getString("category")} catch (e: Exception) {}
    }

    /**
     * This getter and the two below use no fallback, so a missing key throws on each call.
     */
    fun getArticleId(): String {
        return jsonObject.getString("id")
    }

    fun getPageNr(): Int {
        return jsonObject.getInt("page_nr")
    }

    fun getTitle(): String {
        return jsonObject.getString("title")
    }

}
