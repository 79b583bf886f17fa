/*
 * Turns a response's "ads" array into stream items, choosing the item class from each entry's
 * "type". Entries with no type or an unknown type are skipped. A response without "ads" yields a
 * single default AdRotator.
 */
package ba.localpoint.parser

import ba.localpoint.model.ad_rotator.AdRotator
import ba.localpoint.model.article.ArticleStreamItem
import ba.localpoint.model.article_ad_banner.ArticleAdBannerItem
import ba.localpoint.model.pdf.PDF
import org.json.JSONObject

class ArticleAdParser {

    companion object {
        fun parse(string: String) : ArrayList<ArticleStreamItem> {

            var stream : ArrayList<ArticleStreamItem> = ArrayList()

            // Malformed JSON returns an empty list rather than the default rotator. A failure
            // partway through keeps the items added before it.
            try {

                var json = JSONObject(string)

                if(json.has("ads")){
                    val ads = json.getJSONArray("ads")

                    val adsCount = ads.length()
                    for (j in 0 until adsCount) {

                        val ad = ads.getJSONObject(j)
                        if(ad.has("type")){

                            val type = ad.getString("type")

                            // "banner" becomes an ArticleAdBannerItem, "epaper" a PDF, and both
                            // "rotator" and "video-rotator" an AdRotator built from the entry.
                            when(type) {
                                "banner" -> stream.add(ArticleAdBannerItem(ad))
                                "epaper" -> stream.add(PDF(ad))
                                "rotator", "video-rotator" -> stream.add(AdRotator(ad))
                            }
                        }
                    }
                } else {
                    // no ads in the response: fall back to the default rotator
                    stream.add(AdRotator())
                }


            } catch (ex : Exception) {
            }

            return stream
        }
    }
}
