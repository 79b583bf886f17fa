/*
 * Pages articles for a tile and mixes ads into them. Each fetch parses one response twice, once
 * for articles and once for ads. The merged page is appended to the shared articles list, and
 * isFetching drops calls made while a request is in flight.
 */
package ba.localpoint.repository

import ba.localpoint.model.article.Article
import ba.localpoint.model.article.ArticleStreamItem
import ba.localpoint.model.tile.Tile
import ba.localpoint.parser.ArticleAdParser
import ba.localpoint.parser.ArticleParser
import ba.localpoint.utils.api.APICallManager
import ba.localpoint.utils.config.Config

class ArticleRepository {

    val articles : ArrayList<ArticleStreamItem> = ArrayList()
    var from = 0
    var isFetching = false

    fun fetch(tile: Tile, completion: (ArrayList<ArticleStreamItem>) -> Unit) {

        // Returns the cumulative articles list, the same object each call, so completion sees
        // every page fetched so far. The counter restarts at zero on each page.
        val computeData = { feedArticles: ArrayList<Article>, feedAds: ArrayList<ArticleStreamItem> ->

            var stream : ArrayList<ArticleStreamItem> = arrayListOf()

            // count until ad
            var streamFrequency = Config.adRotator.streamFrequency

            var adIndex = 0
            var counter = 0
            for (article in feedArticles) {
                if(streamFrequency == 0 || feedAds.isEmpty())
                    stream.add(article)
                else
                {
                    // With frequency 2 and articles a1 to a5, the stream is a1 a2 ad a3 a4 ad a5.
                    // No ad follows the last article, and ads wrap to the first one when used up.
                    if(counter == streamFrequency) {
                        if(adIndex >= feedAds.size) {
                            adIndex = 0
                        }

                        val ad = feedAds.get(adIndex)
                        stream.add(ad)
                        adIndex++

                        counter = 0
                    }

                    stream.add(article)
                    counter++
                }
            }

            articles.addAll(stream)

            from += (feedArticles.size)

            articles
        }

        // Only CATEGORY and TOP_NEWS tiles fetch. Any other type, or a call during an in-flight
        // fetch, does nothing and never calls completion.
        if (!isFetching && tile.type == Tile.TileType.CATEGORY.value.toString()) {
            var url = tile.url
            if (url != null) {
                isFetching = true
                if (!url.contains("http")) {
                    url = "${Config.API.baseUrl}${url}"
                }

                // isFetching is cleared before the null check, so a failed request allows a retry
                // without calling completion.
                APICallManager.shared().get(url) { json ->
                    isFetching = false
                    if (json != null) {
                        val feedArticles = ArticleParser.parse(json.toString())
                        val feedAds = ArticleAdParser.parse(json.toString())
                        completion(computeData(feedArticles, feedAds))
                    }
                }
            }
        } else if (!isFetching && tile.type == Tile.TileType.TOP_NEWS.value.toString()){

            isFetching = true

            // from counts the articles received so far and serves as the paging offset.
            APICallManager.shared().getArticles(from) { json ->
                isFetching = false
                if (json != null) {
                    val feedArticles = ArticleParser.parse(json.toString())
                    val feedAds = ArticleAdParser.parse(json.toString())
                    completion(computeData(feedArticles, feedAds))
                }
            }
        }
    }
}
