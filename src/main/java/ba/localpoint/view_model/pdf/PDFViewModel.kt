/*
 * Binds a PDF to a ViewPager and sends taps on its pages to a FramesManager, which resolves them
 * into article or ad openings. pdf is lateinit, so it must be assigned before any method here
 * runs.
 */
package ba.localpoint.view_model.pdf

import android.graphics.Point

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel

import ba.localpoint.adapter.pdf.PDFArticlePagerAdapter
import ba.localpoint.model.frames.FramesManager
import ba.localpoint.model.pdf.PDF
import ba.localpoint.repository.PDFPageRepository

import androidx.viewpager.widget.ViewPager

class PDFViewModel : ViewModel() {
    val framesManager: FramesManager = FramesManager()
    lateinit var pdf: PDF
    var openArticle: ((String?) -> Unit)? = null
    var openAd: ((String?) -> Unit)? = null
    var currentPageIndex: Int = 0
    var currentPDFViewIndex: Int = 0

    fun fetchPDFPages(completion: () -> Unit) {
        // Pages are fetched only when no URLs exist yet and JSON is present; otherwise completion
        // is never called.
        if (pdf.urls.isEmpty()) {
            pdf.jsonString?.let {
                PDFPageRepository.fetch(pdf) {
                    completion()
                }
            }
        }
    }

    fun setupPager(pager: ViewPager, fm: FragmentManager) {
        val adapter = PDFArticlePagerAdapter(fm, pdf)

        adapter.didTapPDF = { point, viewSize, index ->
            if (currentPDFViewIndex > 0) {
                didTapFrame(point, viewSize, currentPDFViewIndex)
            } else {
                didTapFrame(point, viewSize, index)
            }
        }

        adapter.didChangePage = { newIndex ->
            this.currentPDFViewIndex = newIndex
        }

        pager.adapter = adapter

        pager.setCurrentItem(currentPageIndex)
    }

    fun fetchFrames() {
        pdf.fusionPublicID?.let {
            framesManager.fetch(it) {}
        }
    }

    private fun didTapFrame(point: Point, pdfViewSize: Pair<Int, Int>, index: Int) {
        // Copied on every tap, so callbacks reassigned after setup still reach FramesManager.
        framesManager.openArticle = openArticle
        framesManager.openAd = openAd
        framesManager.didTapFrame(point, pdfViewSize, index)
    }
}
