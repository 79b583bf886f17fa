/*
 * Loads article JSON through APICallManager. One overload builds a new Article from a reference
 * object and delivers it only on success. The other refreshes an existing Article in place and
 * then signals completion.
 */
package ba.localpoint.repository

import ba.localpoint.model.article.Article
import ba.localpoint.utils.api.APICallManager
import org.json.JSONObject

object ArticleTextRepository {

    fun fetch(json: JSONObject, completion: (Article) -> Unit) {
        val id = json.optString("a")
        val jsonURL = json.optString("article_json")

        // optString gives an empty string for a missing key, and then nothing is fetched.
        if (jsonURL.isNotEmpty() && id.isNotEmpty()) {
            // Completion runs only when the reply parses into an Article; a null reply or any
            // exception ends silently with no callback.
            APICallManager.shared().getArticle(jsonURL, id) { strData ->
                if (strData != null) {
                    try {
                        val jsonObj = JSONObject(strData)
                        val article = Article(jsonObj)
                        completion(article)
                    } catch (e: Exception) {

                    }
                }
            }
        }
    }

    fun fetch(article: Article, completion: () -> Unit) {
        // Articles opened from a frame use getArticleV2 and the rest use getArticle. With a null
        // id no request is sent and completion never runs.
        if (article.openedFromFrame) {
            if (article.id != null) {
                APICallManager.shared().getArticleV2(article.id!!) { strData ->
                    if (strData != null) {
                        try {
                            val jsonObj = JSONObject(strData)
                            article.update(jsonObj)
                        } catch (e: Exception) {
                        }
                    }

                    // This also runs after a null reply or a failed parse, so the article may be
                    // unchanged when the caller hears back.
                    completion()
                }
            }
        } else if (!article.openedFromFrame) {
            if (article.id != null) {
                APICallManager.shared().getArticle(article.id!!) { strData ->
                    if (strData != null) {
                        try {
                            val jsonObj = JSONObject(strData)
                            article.update(jsonObj)
                        }

                        catch (e: Exception) { }
                    }

                    completion()
                }
            }
        }
    }
}
