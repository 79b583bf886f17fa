/*
 * Builds an ad banner entry for the article stream from a JSON object, keeping image, link and
 * height as strings.
 */
package ba.localpoint.model.article_ad_banner

import ba.localpoint.model.article.ArticleStreamItem
import org.json.JSONObject

class ArticleAdBannerItem : ArticleStreamItem {

    var img: String? = null
    var link: String? = null
    var height: String? = null

    constructor(json: JSONObject) {
        update(json)
    }

    /**
     * Keys missing from json leave their fields as they were, so calling update again only changes
     * the values it is given.
     */
    fun update(json: JSONObject) {
        if (json.has("img")) img = json.getString("img")
        if (json.has("link")) link = json.getString("link")
        if (json.has("height")) height = json.getString("height")
    }

}
