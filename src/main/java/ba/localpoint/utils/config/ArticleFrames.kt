/*
 * Exposes the article frames enable flag, read from JSON on each access.
 */
package ba.localpoint.utils.config

import org.json.JSONObject

class ArticleFrames(private val jsonObject: JSONObject) {

    val enable: Boolean get() = jsonObject.getBoolean("enable")

}
