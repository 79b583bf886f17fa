/*
 * Loads galleries from a caller-given URL through GalleryRepository and publishes the result in
 * galleries, which holds an empty list until the first fetch returns.
 */
package ba.localpoint.view_model.gallery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.model.gallery.Gallery
import ba.localpoint.repository.GalleryRepository

import java.util.ArrayList

class GalleriesViewModel : ViewModel() {

    val galleries = MutableLiveData<ArrayList<Gallery>>()
    val repository = GalleryRepository()


    init {
        this.galleries.value = arrayListOf()
    }

    fun fetch(url : String) {
        this.repository.fetchGalleries(url = url) { galleries ->
            this.galleries.value = galleries
        }
    }

}
