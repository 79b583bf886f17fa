/*
 * Shows a list of galleries as thumbnail rows and passes a tapped gallery to the onTap callback.
 * onCreateViewHolder inflates a row layout, and onBindViewHolder fills it through
 * GalleryViewHolder.set and attaches a click listener. getItemCount and binding both read the
 * public, replaceable galleries list, so the list and the rows shown must change together.
 */
package ba.localpoint.adapter.gallery

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.gallery.Gallery
import ba.localpoint.utils.config.Config

import com.squareup.picasso.Picasso

import java.util.ArrayList

class GalleriesAdapter(
    var galleries: ArrayList<Gallery>,
    private val onTap: (gallery: Gallery) -> Unit
) : RecyclerView.Adapter<GalleriesAdapter.GalleryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.gallery_thumbnail_item, parent, false)
        return GalleryViewHolder(view)
    }

    override fun getItemCount(): Int = galleries.count()

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        // The gallery is captured at bind time, so a tap reports the gallery that was bound to
        // this row, not whatever is at this position later.
        val gallery = galleries[position]
        holder.set(gallery)
        holder.itemView.setOnClickListener {
            onTap(gallery)
        }
    }

    class GalleryViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Views are looked up by id on every call rather than held by the holder, so this works
         * for any inflated gallery_thumbnail_item row.
         */
        fun set(gallery: Gallery) {
            // An empty image string skips the load and clears what the recycled holder showed.
            if (gallery.image.isNotEmpty())
                Picasso
                    .get()
                    .load(gallery.image)
                    .into(view.findViewById<ImageView>(R.id.gallery_thumbnail))
            else view.findViewById<ImageView>(R.id.gallery_thumbnail).setImageDrawable(null)
            view.findViewById<TextView>(R.id.gallery_title).text = gallery.title
            // The typeface is created on every bind from the app assets at fonts/ followed by the
            // Config.UI.font name.
            view.findViewById<TextView>(R.id.gallery_title).typeface = Typeface.createFromAsset(
                App.context.assets,
                "fonts/" + Config.UI.font
            )
        }
    }
}
