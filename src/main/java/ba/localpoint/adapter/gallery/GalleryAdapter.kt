/*
 * Shows the items of one gallery as a grid or list of thumbnails and passes the gallery and the
 * tapped item to onTap. Rows are inflated from gallery_item, filled through GalleryViewHolder.set,
 * and the count and each bind read gallery.items of the current, replaceable gallery.
 */
package ba.localpoint.adapter.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.model.gallery.Gallery
import ba.localpoint.model.gallery.GalleryItem

import com.squareup.picasso.Picasso

class GalleryAdapter(
    var gallery: Gallery,
    private val onTap: (gallery: Gallery, galleryItem: GalleryItem) -> Unit
) : RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.gallery_item, parent, false)
        return GalleryViewHolder(view)
    }

    override fun getItemCount(): Int = gallery.items.count()

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        holder.set(gallery.items[position])
        // The listener keeps the bound position but looks up gallery.items at tap time, so if
        // gallery or its items change without a rebind, the reported item is whatever now sits at
        // that index.
        holder.itemView.setOnClickListener {
            onTap(gallery, gallery.items[position])
        }
    }

    class GalleryViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Only the thumbnail image is set; the item's other fields are not shown here.
         */
        fun set(galleryItem: GalleryItem) {
            // An empty thumbnail skips the load and clears the image from an earlier bind.
            if (galleryItem.thumbnail.isNotEmpty())
                Picasso
                    .get()
                    .load(galleryItem.thumbnail)
                    .into(view.findViewById<ImageView>(R.id.gallery_thumbnail))
            else view.findViewById<ImageView>(R.id.gallery_thumbnail).setImageDrawable(null)
        }
    }
}
