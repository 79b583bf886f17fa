package ba.localpoint.view_model.gallery

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GalleryImagesViewModel : ViewModel() {
    /** Flag to hide the UI */
    var shouldHideUI = MutableLiveData<Boolean>()
}
