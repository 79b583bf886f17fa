/*
 * Loads the items of one gallery by id through GalleryRepository and publishes them in
 * galleryItems, which holds an empty list until the first fetch returns, so observers start from
 * empty.
 */
package ba.localpoint.view_model.gallery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.model.gallery.GalleryItem
import ba.localpoint.repository.GalleryRepository

import java.util.ArrayList

class GalleryViewModel : ViewModel() {

    val repository = GalleryRepository()
    /** The gallery items to visualise */
    val galleryItems = MutableLiveData<ArrayList<GalleryItem>>()

    init {
        this.galleryItems.value = arrayListOf()
    }

    fun fetch(id: String) {
        this.repository.fetchGalleryItems(id = id) { galleryItems ->
            this.galleryItems.value = galleryItems
        }
    }
}
