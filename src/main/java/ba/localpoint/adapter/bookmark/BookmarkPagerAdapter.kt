/*
 * Feeds a two-tab pager of bookmark lists for one PDF: tab 0 for this edition and tab 1 for all
 * editions. Both tabs get the same click and remove callbacks. getItem builds new fragments, and
 * instantiateItem covers fragments handed back by the FragmentManager.
 */
package ba.localpoint.adapter.bookmark

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import ba.localpoint.model.bookmark.Bookmark
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.bookmark.BookmarkListFragment

class BookmarkPagerAdapter(val pdf: PDF,
                           private val onClick: (Bookmark, fetchAll: Boolean) -> Unit,
                           private val onRemoveBookmark: (Bookmark) -> Unit,
                           fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = when (position) {
        // newInstance gets false for this edition and true for all editions. Any position other
        // than 0 falls to the all-editions list.
        0 -> BookmarkListFragment.newInstance(pdf, false, onClick, onRemoveBookmark)
        else -> BookmarkListFragment.newInstance(pdf, true, onClick, onRemoveBookmark)
    }

    /**
     * A list restored after recreation is not built by getItem, so it gets this activity's
     * callbacks here.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        (super.instantiateItem(container, position) as BookmarkListFragment).also {
            it.onClick = onClick
            it.onRemoveBookmark = onRemoveBookmark
        }

    override fun getPageTitle(position: Int): CharSequence? = when (position) {
        0 -> Strings.bookmark_this_edition
        else -> Strings.bookmark_all_edition
    }

    /**
     * This count has to stay in step with the two cases in getItem and getPageTitle.
     */
    override fun getCount(): Int = 2
}
