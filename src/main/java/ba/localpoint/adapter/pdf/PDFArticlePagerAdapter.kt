/*
 * Supplies one PDFPageFragment for each entry in pdf.urls to a view pager, and passes each page
 * the tap and page-change callbacks.
 */
package ba.localpoint.adapter.pdf

import android.graphics.Point

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import ba.localpoint.model.pdf.PDF
import ba.localpoint.view.pdf.PDFPageFragment

class PDFArticlePagerAdapter(fm: FragmentManager, val pdf: PDF) : FragmentStatePagerAdapter(fm) {
    var didTapPDF: ((Point, Pair<Int, Int>, Int) -> Unit)? = null
    var didChangePage: ((Int) -> Unit)? = null

    override fun getItem(position: Int): PDFPageFragment {
        // The callbacks are copied at creation, so a later reassignment does not reach pages that
        // already exist; each URL entry must be non-null.
        return PDFPageFragment.newInstance(pdf.urls[position]!!, this.pdf).apply {
            didTapPDF = this@PDFArticlePagerAdapter.didTapPDF
            didChangePage = this@PDFArticlePagerAdapter.didChangePage
        }
    }

    override fun getCount(): Int = this.pdf.urls.size
}
