/*
 * Shows one gallery item as a full page: its picture is loaded with Picasso and its caption is set
 * on the caption view. The item is handed in through newInstance, written to the saved-state
 * bundle in onSaveInstanceState and read back in onActivityCreated, and it must be present before
 * the view is filled.
 */
package ba.localpoint.view.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import ba.localpoint.R
import ba.localpoint.model.gallery.GalleryItem
import ba.localpoint.view.custom.CustomTextView

import com.squareup.picasso.Picasso

class GalleryImageFragment : Fragment() {
    private lateinit var galleryItem: GalleryItem

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gallery_image, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // On recreation the framework builds the fragment with its no-argument constructor, so the
        // item that newInstance set is gone and is read back under the same "galleryItem" key.
        if (savedInstanceState != null) {
            this.galleryItem = savedInstanceState.getParcelable("galleryItem") as GalleryItem
        }

        val img = this.galleryItem.img
        // Picasso is only called for a non-empty image path; an empty one leaves the ImageView as
        // inflated.
        if (img.length > 0) {
            Picasso.get().load(img).into(requireView().findViewById<ImageView>(R.id.gallery_image))
        }

        requireView().findViewById<CustomTextView>(R.id.caption_view).setText(this.galleryItem.caption)
        // INVISIBLE rather than GONE, so an empty caption still keeps its space in the layout.
        if (this.galleryItem.caption.length == 0) {
            requireView().findViewById<CustomTextView>(R.id.caption_view).setVisibility(View.INVISIBLE)
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("galleryItem", this.galleryItem)
    }

    companion object {
        @JvmStatic
        fun newInstance(galleryItem: GalleryItem): GalleryImageFragment {
            val fragment = GalleryImageFragment()
            fragment.galleryItem = galleryItem
            return fragment
        }
    }
}
