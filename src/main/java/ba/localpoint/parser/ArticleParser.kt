/*
 * Builds one Article per element of the response's "data" array. A missing "data" key or malformed
 * JSON gives an empty list, and an error partway through keeps the articles parsed before it.
 */
package ba.localpoint.parser

import ba.localpoint.model.article.Article
import org.json.JSONObject

class ArticleParser  {

    companion object {
        fun parse(string: String) : ArrayList<Article> {

            var stream : ArrayList<Article> = ArrayList()

            try {

                var json = JSONObject(string)

                if(json.has("data")){
                    val articles = json.getJSONArray("data")

                    val count = articles.length()
                    for (i in 0 until count) {
                        stream.add(Article(articles.getJSONObject(i)))
                    }
                }
            } catch (ex : Exception) {
            }

            return stream
        }
    }
}
