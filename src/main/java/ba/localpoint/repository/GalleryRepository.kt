/*
 * Fetches the list of galleries and the items of one gallery through APICallManager. The raw reply
 * goes to GalleryParser, which then invokes the completion.
 */
package ba.localpoint.repository

import ba.localpoint.model.gallery.Gallery
import ba.localpoint.model.gallery.GalleryItem
import ba.localpoint.parser.GalleryParser
import ba.localpoint.utils.api.APICallManager

class GalleryRepository {

    fun fetchGalleries(url: String, completion: (ArrayList<Gallery>) -> Unit) {
        APICallManager.shared().getGalleries(url) { strData ->
            if (strData != null) {
                GalleryParser.parseGalleries(strData, completion)
            } else {
                // A null reply still completes with an empty list, so a failed request still
                // reaches the caller.
                completion(arrayListOf())
            }
        }
    }

    fun fetchGalleryItems(id: String, completion: (ArrayList<GalleryItem>) -> Unit) {
        APICallManager.shared().getGallery(id) { strData ->
            if (strData != null) {
                GalleryParser.parseGalleryItems(strData, completion)
            } else {
                completion(arrayListOf())
            }
        }
    }
}
