/*
 * Feeds a view pager with one ArticleImageFragment per gallery item. The optional tap callback and
 * the isInRotator flag are passed unchanged to every page.
 */
package ba.localpoint.adapter.article_gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import ba.localpoint.model.article.ArticleGalleryItem
import ba.localpoint.view.article.ArticleImageFragment

class ArticleGalleryAdapter(items: ArrayList<ArticleGalleryItem>, fm: FragmentManager, onTap: (() -> Unit)? = null, isInRotator: Boolean): FragmentStatePagerAdapter(fm) {
    var items: ArrayList<ArticleGalleryItem> = items
    var onTap: (() -> Unit)? = onTap
    var isInRotator: Boolean
    init {
        this.isInRotator = isInRotator
    }

    override fun getItem(position: Int): Fragment {
        // Reads the current values of items, onTap and isInRotator, so reassigning them affects
        // only pages created afterwards.
        return ArticleImageFragment.newInstance(items[position], onTap, isInRotator = isInRotator)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // Returning POSITION_NONE forces all pages to be recreated after notifyDataSetChanged, so
        // replaced items show up.
        return POSITION_NONE
    }
}
