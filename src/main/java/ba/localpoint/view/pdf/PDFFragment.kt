/*
 * Displays the pages of one PDF edition in a ViewPager driven by PDFViewModel, and opens the
 * article or frame ad that the view model reports as tapped. newInstance sets pdf directly;
 * onSaveInstanceState stores it together with the current page index, so onCreate can restore both
 * after recreation. onActivityCreated passes the index, the pdf and two navigation callbacks to
 * the view model, builds the pager and starts fetching frames and pages, refreshing the pager once
 * pages arrive. onPageSelected keeps currentPageIndex up to date for the next save.
 */
package ba.localpoint.view.pdf

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import ba.localpoint.R
import ba.localpoint.model.article.Article
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.view.article.ArticleActivity
import ba.localpoint.view.frame_ad.FrameAdActivity
import ba.localpoint.view_model.pdf.PDFViewModel
import org.json.JSONObject

class PDFFragment : Fragment(),
        ViewPager.OnPageChangeListener {
    private lateinit var viewModel: PDFViewModel
    private var currentPageIndex = 0

    private lateinit var pdf: PDF

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.pdf_article_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state, the field keeps its initial value of 0.
        currentPageIndex = savedInstanceState?.getInt("currentPageIndex") ?: currentPageIndex
        savedInstanceState?.let { pdf = it.getParcelable("pdf") }
        // The read is only tracked when the PDF has a title. A null title returns from onCreate
        // early, and since super.onCreate has already run, nothing else is skipped.
        AnalyticsTracker.trackPDFEditionRead(pdf.title ?: return)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment and survives configuration changes. The
        // callbacks are therefore set again each time, so they point at the current fragment
        // instance.
        viewModel = ViewModelProviders.of(this).get(PDFViewModel::class.java)
        viewModel.currentPageIndex = currentPageIndex
        viewModel.pdf = pdf
        viewModel.openArticle = { articleId -> articleId?.let { openArticle(it) } }
        viewModel.openAd = { adId -> adId?.let { openAd(it) } }
        setupPager()
        viewModel.fetchFrames()
        viewModel.fetchPDFPages { refreshPager() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("currentPageIndex", currentPageIndex)
        outState.putParcelable("pdf", pdf)
        super.onSaveInstanceState(outState)
    }

    private fun setupPager() {
        viewModel.setupPager(requireView().findViewById(R.id.pdf_article_pager), childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.pdf_article_pager).addOnPageChangeListener(this)
    }

    private fun openAd(adId: String) {
        val intent = Intent(this.activity, FrameAdActivity::class.java)
        intent.putExtra("adId", adId)
        startActivity(intent)
    }

    private fun openArticle(articleId: String) {
        val intent = Intent(this.activity, ArticleActivity::class.java)
        // A frame tap supplies only an id, so the Article is built from JSON that holds just that
        // id and openedFromFrame set to true.
        intent.putExtra("article", Article(JSONObject().apply {
            put("id", articleId)
            put("openedFromFrame", true)
        }))
        startActivity(intent)
    }

    private fun refreshPager() {
        // The safe call means nothing happens if the pager has no adapter.
        requireView().findViewById<ViewPager>(R.id.pdf_article_pager).adapter?.notifyDataSetChanged()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Only the selected position is tracked; the other two listener callbacks are intentionally
     * empty.
     */
    override fun onPageSelected(position: Int) {
        currentPageIndex = position
    }

    companion object {
        fun newInstance(pdf: PDF): PDFFragment {
            return PDFFragment().apply {
                this.pdf = pdf
            }
        }
    }
}
