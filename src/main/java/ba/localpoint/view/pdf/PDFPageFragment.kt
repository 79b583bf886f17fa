/*
 * Downloads a PDF through PDFPageViewModel and shows it in a PDFView that swipes horizontally, one
 * page per screen, with an options menu to bookmark the current page, save the whole PDF to the
 * user's list, list bookmarks or open the URL in a browser. The PDF and URL come from newInstance
 * or from the saved state bundle. onActivityCreated must run before the menu or loadPDF, since it
 * creates both view models and seeds them with the PDF. viewModel.currentPdfPage is shared by the
 * menu, the tap handler and analytics, and changes to it or to the bookmarks invalidate the menu
 * so its icons refresh.
 */
package ba.localpoint.view.pdf

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.bookmark.Bookmark
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.bookmark.BookmarkActivity
import ba.localpoint.view_model.bookmark.BookmarkViewModel
import ba.localpoint.view_model.pdf.PDFPageViewModel
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy

class PDFPageFragment : Fragment() {

    /*
    Timestamp
     */
    private var timestamp: Long = System.currentTimeMillis()

    /**
     * Keys "pdfURL" and "article" must match the ones onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("pdfURL", this.pdfURL)
        outState.putParcelable("article", this.pdf)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps its fields across configuration changes, and the bundle
        // restores them after the process is recreated.
        retainInstance = true
        val pdfURL = savedInstanceState?.getString("pdfURL")
        val pdf = savedInstanceState?.getParcelable<PDF>("article")
        // Fields are only overwritten when the bundle holds a value, so values set by newInstance
        // survive a first creation with no saved state.
        if (pdfURL != null) { this.pdfURL = pdfURL }
        if (pdf != null) { this.pdf = pdf }
    }

    /*
    DATA
     */
    private lateinit var viewModel: PDFPageViewModel
    private lateinit var bookmarkViewModel: BookmarkViewModel
    /**
     * Only openInWeb reads this URL.
     */
    var pdfURL = ""
    /**
     * Set by newInstance, by the saved bundle or by loadPDF; reading it before any of these
     * throws.
     */
    private lateinit var pdf: PDF

    /*
    ACTIONS
     */
    var didTapPDF: ((Point, Pair<Int, Int>, Int) -> Unit)? = null
    /**
     * Receives the zero-based page index reported by PDFView each time the page changes.
     */
    var didChangePage: ((Int) -> Unit)? = null

    override fun onDestroy() {
        super.onDestroy()
        // Sends the time spent on the last page shown, since no page change follows it.
        trackTimeOnPDFPage()
    }

    /*
    ACTION BAR
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.pdf_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The bookmark icon is filled when the current page is already bookmarked and outlined
        // otherwise; the !! requires currentPdfPage to hold a page.
        val isBookmark = bookmarkViewModel.isBookmarked(viewModel.currentPdfPage.value!!)
        if (isBookmark) {
            menu.findItem(R.id.bookmark)?.setIcon(App.context.resources.getDrawable(R.drawable.ic_bookmark_black))
        }
        else {
            menu.findItem(R.id.bookmark)?.setIcon(App.context.resources.getDrawable(R.drawable.ic_bookmark_border_black))
        }
        // The PDF counts as saved when User.savedEpapers holds an entry with the same id.
        val pdfFav = User.savedEpapers.find { it.id == this.pdf.id }
        if (pdfFav == null) {
            menu.findItem(R.id.favourite_epaper)?.setIcon(App.context.resources.getDrawable(R.drawable.ic_star_border))
        } else {
            menu.findItem(R.id.favourite_epaper)?.setIcon(App.context.resources.getDrawable(R.drawable.ic_star))

        }

        menu.findItem(R.id.bookmark_list)?.setTitle(Strings.bookmarks)
        menu.findItem(R.id.open_in_web)?.setTitle("Open in browser")
        menu.findItem(R.id.reload)?.setTitle("Reload")

        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.favourite_epaper -> { this.favouritePDF()}
            R.id.bookmark -> { this.bookmark() }
            R.id.bookmark_list -> { this.openBookmarks() }
            R.id.reload -> { this.reload() }
            R.id.open_in_web -> { this.openInWeb() }
        }
        // The super result is returned even for handled items.
        return super.onOptionsItemSelected(item)
    }

    private fun bookmark() {
        bookmarkViewModel.addOrDelete(viewModel.currentPdfPage.value!!)

        // Makes onPrepareOptionsMenu run again so the bookmark icon matches the new state.
        activity?.invalidateOptionsMenu()
    }

    private fun reload() {

    }

    private fun openInWeb() {
        try {
            // If no app can handle this intent, startActivity throws and the catch absorbs it, so
            // the tap has no effect.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(pdfURL))
            startActivity(browserIntent)
        } catch (e: Exception) {

        }

    }

    private fun favouritePDF() {

        val pdfFav = User.savedEpapers.find { it.id == this.pdf.id }
        // Toggles by the same id match used in onPrepareOptionsMenu.
        if (pdfFav == null) { User.savePDF(this.pdf) } else {  User.removeSavedPDF(this.pdf) }

        activity?.invalidateOptionsMenu()


    }

    //When you click list of bookmarks
    private fun openBookmarks() {
        // The Intent needs a context, so nothing opens while the fragment is detached.
        if (activity != null) {
            val intent = Intent (activity, BookmarkActivity::class.java)
            intent.putExtra("pdf", viewModel.pdf.value)
            // Request code 0 is the one onActivityResult checks for.
            startActivityForResult(intent, 0)
        }
    }

    /*
    ONCREATE
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pdfarticle_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both view models are scoped to this fragment, so they share its lifetime.
        viewModel = ViewModelProviders.of(this).get(PDFPageViewModel::class.java)
        bookmarkViewModel = ViewModelProviders.of(this).get(BookmarkViewModel::class.java)
        setHasOptionsMenu(true)

        viewModel.pdf.value = this.pdf
        bookmarkViewModel.pdf.value = this.pdf

        // Loads bookmarks for the PDF just assigned; the observer below repeats this whenever the
        // PDF changes.
        bookmarkViewModel.fetch()

        bookmarkViewModel.bookmarks.observe(viewLifecycleOwner, {
            activity?.invalidateOptionsMenu()
        })

        bookmarkViewModel.pdf.observe(viewLifecycleOwner, {
            bookmarkViewModel.fetch()
        })

        viewModel.currentPdfPage.observe(viewLifecycleOwner, {
            activity?.invalidateOptionsMenu()
        })

        // Chains the two models: a new PDF in viewModel is copied to bookmarkViewModel, whose
        // observer then fetches its bookmarks.
        viewModel.pdf.observe(viewLifecycleOwner, {
            bookmarkViewModel.pdf.value = it
        })
        // The empty completion means nothing runs after the first render.
        this.loadPDF(this.pdf, {})

    }

    /*
    LOAD PDF
     */

    private fun loadPDF(pdf: PDF, completion: () -> Unit) {

        // Replacing the field keeps the favourite check and analytics pointed at the PDF now
        // loaded.
        this.pdf = pdf
        viewModel.pdf.value = pdf
        // The view is touched on the UI thread; if the activity is gone, the result is dropped.
        viewModel.downloadPDF({ file ->
            activity?.runOnUiThread {
                requireView().findViewById<PDFView>(R.id.pdfView).apply {
                    // Opens at the page stored in the view model, so a recreated view resumes
                    // where it was.
                    fromFile(file).defaultPage(viewModel.currentPdfPage.value!!)
                        .onTap { e ->
                            // Handle Tap and send it to delegate
                            val pageSize = requireView().findViewById<PDFView>(R.id.pdfView).getPageSize(viewModel.currentPdfPage.value!!)
                            // The tap point is moved into document space by adding the negated
                            // vertical offset, for example y 100 with offset -300 gives 400, and
                            // is passed along with the current page's size and index.
                            didTapPDF?.let {
                                it(
                                    Point(e.x.toInt(), e.y.toInt() + (-requireView().findViewById<PDFView>(R.id.pdfView).currentYOffset.toInt())),
                                    Pair(pageSize.width.toInt(), pageSize.height.toInt()),
                                    viewModel.currentPdfPage.value!!
                                )
                            }
                            // Returning false reports the tap as not consumed.
                            false
                        }.onPageChange { page, _ ->
                            this@PDFPageFragment.trackTimeOnPDFPage()
                            if (this@PDFPageFragment.didChangePage != null) {
                                this@PDFPageFragment.didChangePage!!(page)
                            }
                            viewModel.currentPdfPage.value = page
                            pdf.title?.let { // Track
                                // A page read is only tracked when the PDF has a title.
                                AnalyticsTracker.trackPDFPageRead(it, page)
                            }
                        }
                        .pageFitPolicy(FitPolicy.HEIGHT)
                        .swipeHorizontal(true)
                        .pageSnap(true)
                        .autoSpacing(false)
                        .pageFling(true)
                        .onRender { nbPages ->
                            if (nbPages > 0) {
                                // Both the loading text and the completion wait until at least one
                                // page has rendered, so a bookmark jump passed in as completion
                                // acts on a loaded document.
                                if (this@PDFPageFragment.context != null) {
                                    requireView().findViewById<TextView>(R.id.loading_text)?.apply { visibility = View.GONE }
                                }
                                completion()
                            }
                        }.fitEachPage(true).onLoad {
                            requireView().findViewById<TextView>(R.id.loading_text)?.apply { visibility = View.GONE }
                        }.enableAntialiasing(true)
                        .load()
                }
            }
        }, { progressCurrent, total ->
            if (this.context != null) {
                // Example: 512 of 2048 units gives 25.0, shown as "25%" after toInt truncates.
                val percents: Double = (progressCurrent.toFloat() / total.toFloat()).toDouble() * 100
                android.util.Log.d("", percents.toString())
                android.util.Log.d("", progressCurrent.toString())
                android.util.Log.d("", total.toString())

                requireView().findViewById<TextView>(R.id.loading_text)?.apply { text =  Strings.download + " \n " + percents.toInt() + "%" }

            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Only results from the bookmark list opened with request code 0 are handled.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.extras != null) {
                    val bookmark = data.extras?.getParcelable<Bookmark>("bookmark")

                    if (bookmark != null) {
                        if (bookmark.pdf != null) {
                            // For the same PDF the view jumps straight to the page; for another
                            // PDF the jump waits in loadPDF's completion until the new file
                            // renders.
                            if (bookmark.pdf.id == viewModel.pdf.value!!.id) {
                                requireView().findViewById<PDFView>(R.id.pdfView).jumpTo(bookmark.pageNumber)
                                viewModel.currentPdfPage.value = bookmark.pageNumber
                            }
                            else {
                                this.loadPDF(bookmark.pdf, {
                                    requireView().findViewById<PDFView>(R.id.pdfView).jumpTo(bookmark.pageNumber)
                                    viewModel.currentPdfPage.value = bookmark.pageNumber
                                })
                            }
                        }
                        else {
                            // A bookmark that carries only an id jumps only when it matches the
                            // open PDF; otherwise nothing happens.
                            if (bookmark.pdfID != null) {
                                if (bookmark.pdfID == viewModel.pdf.value!!.id) {
                                    requireView().findViewById<PDFView>(R.id.pdfView).jumpTo(bookmark.pageNumber)
                                    viewModel.currentPdfPage.value = bookmark.pageNumber
                                }
                            }
                        }
                    }
                }

                // The bookmark list can report edits, and refetching then updates the bookmark
                // icon through the bookmarks observer.
                if (data != null && data.extras != null && data.extras?.getBoolean("changedBookmarks") == true) {
                    bookmarkViewModel.fetch()
                }
            }
        }
    }

    /*
    ANALYTICS
     */
    fun trackTimeOnPDFPage() {
        // Nothing is sent, and the timestamp is not reset, when the title or current page is null.
        pdf.title?.let { title ->
            viewModel.currentPdfPage.value?.let { page ->
                val duration = (System.currentTimeMillis() - timestamp)
                timestamp = System.currentTimeMillis()
                // Milliseconds become whole seconds by integer division, so 4500 ms is sent as 4.
                AnalyticsTracker.trackTimeOnPDFPage(title, page, duration / 1000)
            }
        }
    }

    companion object {
        /**
         * Sets the fields directly rather than through arguments; onSaveInstanceState is what
         * preserves them.
         */
        fun newInstance(pdfURL: String, pdf: PDF): PDFPageFragment {
            val fragment = PDFPageFragment()
            fragment.pdfURL = pdfURL
            fragment.pdf = pdf
            return fragment
        }
    }
}
