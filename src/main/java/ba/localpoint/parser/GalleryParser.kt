/*
 * Two callback-style parsers over a JSON object: one builds Gallery objects from "data", the other
 * GalleryItem objects from "images". Each calls its completion exactly once, synchronously, even
 * after an error. A bad response therefore gives an empty or shortened list rather than a missing
 * callback.
 */
package ba.localpoint.parser

import ba.localpoint.model.gallery.Gallery
import ba.localpoint.model.gallery.GalleryItem
import org.json.JSONObject

class GalleryParser {

    companion object {
        fun parseGalleries(jsonString: String, completion: (ArrayList<Gallery>) -> Unit) {

            val galleries: ArrayList<Gallery> = ArrayList()

            try {

                val json = JSONObject(jsonString)
                if (json.has("data")) {
                    val data = json.getJSONArray("data")
                    for (index in 0 until data.length()) {
                        galleries.add(Gallery(data.getJSONObject(index)))
                    }
                }

            } catch (ex: Exception) {
            }


            completion(galleries)
        }

        /**
         * Same flow as parseGalleries, but reads the "images" key. A missing key gives an empty
         * list.
         */
        fun parseGalleryItems(jsonString: String, completion: (ArrayList<GalleryItem>) -> Unit) {

            val items: ArrayList<GalleryItem> = ArrayList()

            try {

                val data = JSONObject(jsonString)
                if (data.has("images")) {
                    val json = data.getJSONArray("images")
                    for (index in 0 until json.length()) {
                        items.add(GalleryItem(json.getJSONObject(index)))
                    }
                }
            } catch (ex: Exception) {
            }


            completion(items)
        }
    }
}
