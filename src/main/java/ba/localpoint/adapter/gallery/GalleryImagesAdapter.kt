/*
 * Pages through the items of one gallery, with each page built on demand as a GalleryImageFragment
 * for the item at that position. The page count and each page both read gallery.items.
 */
package ba.localpoint.adapter.gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import ba.localpoint.model.gallery.Gallery
import ba.localpoint.view.gallery.GalleryImageFragment

class GalleryImagesAdapter(
    var gallery: Gallery,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return GalleryImageFragment.newInstance(gallery.items[position])
    }

    override fun getCount(): Int = gallery.items.count()
}
