/*
 * Shows one gallery image in a zoomable view with an optional caption, and forwards taps on the
 * image to a callback. newInstance sets the item, tap callback and rotator flag as plain
 * properties. Only the item is written to the saved-state bundle and restored in
 * onActivityCreated, so after recreation onTap is null and isInRotator is back to its default of
 * true.
 */
package ba.localpoint.view.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import ba.localpoint.R
import ba.localpoint.model.article.ArticleGalleryItem
import ba.localpoint.view.custom.CustomTextView

import com.jsibbold.zoomage.ZoomageView
import com.squareup.picasso.Picasso

class ArticleImageFragment: Fragment() {

    companion object {
        fun newInstance(item: ArticleGalleryItem, onTap: (() -> Unit)? = null, isInRotator: Boolean): ArticleImageFragment {

            val instance = ArticleImageFragment()
            instance.onTap = onTap
            instance.isInRotator = isInRotator
            instance.item = item

            return instance
        }
    }

    /**
     * Must be set by newInstance or restored from saved state before onActivityCreated reads it,
     * or access throws.
     */
    lateinit var item: ArticleGalleryItem
    var onTap: (() -> Unit)? = null
    var isInRotator: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_article_image, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A saved item replaces whatever newInstance set.
        savedInstanceState?.run {
            getParcelable<ArticleGalleryItem>("item")?.let { item = it }
        }

        // A blank url leaves the image view empty instead of starting a load.
        if (item.url.isNotBlank()) {
            Picasso.get().load(item.url).into(requireView().findViewById<ZoomageView>(R.id.image_view))
        }

        requireView().findViewById<CustomTextView>(R.id.description_view).text = item.description

        // Inside a rotator the caption is always hidden. Otherwise it is hidden when it is null,
        // blank or the literal text "null".
        if(isInRotator) requireView().findViewById<CustomTextView>(R.id.description_view).visibility = View.GONE
        else {
            item.description?.run {
                if(isBlank() || equals("null")) requireView().findViewById<CustomTextView>(R.id.description_view).visibility = View.GONE
            } ?: run { requireView().findViewById<CustomTextView>(R.id.description_view).visibility = View.GONE }
        }

        requireView().findViewById<ZoomageView>(R.id.image_view).setOnClickListener {
            onTap?.invoke()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The callback and the rotator flag are not saved.
        outState.putParcelable("item", item)
    }
}
