/*
 * Opens an e-paper edition from the stream's e-paper tile and checks the PDF screen: its pages,
 * the frames that open an article or an ad when tapped, and page bookmarks from setting to
 * listing, deleting and jumping back. openNewestEdition waits until the first page has a size,
 * since the document loads asynchronously. tapFrame turns a point of the frames' 300 by 400 grid
 * into a touch at the matching place on the page. Activities the PDF screen starts are built from
 * the intents it recorded, and results come back through receiveResult. The last test works on
 * BookmarkViewModel directly, with no screen.
 */
package ba.localpoint.view.pdf

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.article.Article
import ba.localpoint.model.bookmark.Bookmark
import ba.localpoint.texts
import ba.localpoint.view.article.ArticleActivity
import ba.localpoint.view.article_stream.openEpaperTile
import ba.localpoint.view.bookmark.BookmarkActivity
import ba.localpoint.view.frame_ad.FrameAdActivity
import ba.localpoint.view.frame_ad.FrameAdBottomView
import ba.localpoint.view_model.bookmark.BookmarkViewModel
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class PDFActivityTest {

    /** Opens the newest edition from the e-paper tile, as a user taps it, and waits for its pages. */
    private fun openNewestEdition(): PDFActivity {
        val stream = openEpaperTile()
        // Position 0 of the stream list is the newest edition.
        stream.findViewById<RecyclerView>(R.id.stream_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pdf = Robolectric.buildActivity(PDFActivity::class.java, shadowOf(stream).nextStartedActivity).setup().get()
        // A page's width stays 0 until the document is loaded, and a missing view or page counts
        // as 0. The long limit leaves room for the download and parsing.
        idleUntil(30000) { pdf.findViewById<PDFView>(R.id.pdfView)?.getPageSize(0)?.width ?: 0f > 0f }
        return pdf
    }

    /** A tap on the page at the point ([x], [y]) of the frames' 300 by 400 grid. */
    private fun tapFrame(pdfView: PDFView, page: Int, x: Int, y: Int) {
        val size = pdfView.getPageSize(page)
        // Scales grid units to page pixels. For example, x=150 on a 600-wide page gives 300, the
        // middle, and y=300 on an 800-high page gives 600 plus currentYOffset.
        val screenX = x * size.width / 300
        val screenY = y * size.height / 400 + pdfView.currentYOffset
        val time = SystemClock.uptimeMillis()
        // A DOWN and an UP 50 ms apart at the same point form one tap for the view's gesture
        // handling.
        pdfView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, screenX, screenY, 0))
        pdfView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, screenX, screenY, 0))
        // Runs the main looper a second ahead, so tap handling that is posted with a delay, such
        // as waiting out a double-tap, gets to run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    }

    @Test
    fun anEditionShowsItsPagesAndItsFramesOpenTheArticleOrTheAd() {
        val pdf = openNewestEdition()
        // The title is the edition's date, written out in words.
        assertEquals("10 May 2024", pdf.title.toString())
        val pdfView = pdf.findViewById<PDFView>(R.id.pdfView)
        // Page 2 has a size and page 3 is 0 wide, so the edition has exactly two pages.
        assertTrue(pdfView.getPageSize(1).width > 0f && pdfView.getPageSize(2).width == 0f)
        // The loading text is hidden once the pages are shown.
        assertEquals(View.GONE, pdf.findViewById<TextView>(R.id.loading_text).visibility)

        // Article frame 103 fills the lower half of page 1.
        idleUntil(30000) {
            // The tap is retried inside idleUntil, because a tap made before the frames are ready
            // starts nothing.
            tapFrame(pdfView, 0, 150, 300)
            shadowOf(pdf).peekNextStartedActivity() != null
        }
        val articleIntent = shadowOf(pdf).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, articleIntent.component!!.className)
        val article = Robolectric.buildActivity(ArticleActivity::class.java, articleIntent).setup().get()
        // The article screen loads its content and shows the tapped article's headline.
        idleUntil(30000) { article.window.decorView.texts().any { it.contains("Home side wins the derby 2:1") } }

        // A swipe to page 2, where the ad frame fills the lower part.
        pdfView.jumpTo(1)
        tapFrame(pdfView, 1, 150, 350)
        val adIntent = shadowOf(pdf).nextStartedActivity
        assertEquals(FrameAdActivity::class.java.name, adIntent.component!!.className)
        val ad = Robolectric.buildActivity(FrameAdActivity::class.java, adIntent).setup().get()
        // The ad's title is set only once its data has loaded, so the test waits for it.
        idleUntil(30000) { ad.title == "Bakery Kora: fresh bread daily" }
        val bar = ad.findViewById<FrameAdBottomView>(R.id.ad_bottom_bar)
        // The bottom bar holds four buttons.
        assertEquals(4, bar.childCount)
        // Each is a borderless button, with its touch feedback.
        assertTrue((0 until bar.childCount).all { bar.getChildAt(it).background != null })
    }

    @Test
    fun pagesAreBookmarkedListedPickedAndDeleted() {
        val pdf = openNewestEdition()
        val pdfView = pdf.findViewById<PDFView>(R.id.pdfView)
        // Bookmarks page 2, then page 1 (and removes it again, and bookmarks it once more).
        pdfView.jumpTo(1)
        // Page indexes are 0-based. Bookmark toggles: this one bookmarks page 2. On page 1, the
        // next taps add, remove and add again, so two bookmarks remain.
        shadowOf(pdf).clickMenuItem(R.id.bookmark)
        pdfView.jumpTo(0)
        shadowOf(pdf).clickMenuItem(R.id.bookmark)
        shadowOf(pdf).clickMenuItem(R.id.bookmark)
        shadowOf(pdf).clickMenuItem(R.id.bookmark)

        shadowOf(pdf).clickMenuItem(R.id.bookmark_list)
        val listIntent = shadowOf(pdf).nextStartedActivity
        assertEquals(BookmarkActivity::class.java.name, listIntent.component!!.className)
        // Turned, as on rotation, before a bookmark is picked.
        val bookmarks = Robolectric.buildActivity(BookmarkActivity::class.java, listIntent).setup().recreate().get()
        // The lookup is a lambda that runs on every use, because the recreate and the pager can
        // replace the list view. It prefers the pager's focused page and falls back to the pager
        // itself.
        val list = { bookmarks.findViewById<View>(R.id.bookmark_pager).let { (it as androidx.viewpager.widget.ViewPager).focusedChild ?: it }.findViewById<RecyclerView>(R.id.bookmarks_list) }
        idleUntil(30000) { list().adapter?.itemCount == 2 }
        // Listed by page number, first page first, even though page 1's bookmark was set last.
        assertEquals(listOf(0, 1), (list().adapter as ba.localpoint.adapter.bookmark.BookmarkListAdapter).bookmarks.map { it.pageNumber })

        // Deletes the bookmark of page 1 and picks the one of page 2.
        list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.remove_bookmark).performClick()
        idleUntil(30000) { list().adapter?.itemCount == 1 }
        list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking a bookmark finishes the list screen with the bookmark in its result.
        assertTrue(bookmarks.isFinishing)
        val result = shadowOf(bookmarks).resultIntent
        assertEquals(1, result.getParcelableExtra<Bookmark>("bookmark")!!.pageNumber)
        // Reading this edition's repository shows the deletion reached storage, not only the
        // adapter.
        assertEquals(1, ba.localpoint.repository.BookmarkRepository("lp-2024-05-10").fetchAll().size)

        // Moves to page 1 first, so only the returned bookmark can bring page 2 back into view.
        pdfView.jumpTo(0)
        shadowOf(pdf).receiveResult(listIntent, Activity.RESULT_OK, result)
        // Waits until no start is queued, so an intent found later can only come from the tap
        // below.
        idleUntil(30000) { shadowOf(pdf).peekNextStartedActivity() == null }
        // The page of the picked bookmark is shown: a tap on its ad frame opens the ad.
        idleUntil(30000) {
            // Retried like the article tap until the ad frame on page 2 responds.
            tapFrame(pdfView, 1, 150, 350)
            shadowOf(pdf).peekNextStartedActivity() != null
        }
        assertEquals(FrameAdActivity::class.java.name, shadowOf(pdf).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletingFromAllEditionsRemovesTheChosenEditionsBookmark() {
        val viewModel = BookmarkViewModel()
        // Both bookmarks are on page 0 and differ only in their edition, so delete has to tell
        // them apart by edition.
        val older = Bookmark(Date(), 0, "lp-2024-05-03", null, null)
        val newer = Bookmark(Date(), 0, "lp-2024-05-10", null, null)
        viewModel.bookmarks.value = listOf(older, newer)
        viewModel.delete(newer)
        assertEquals(listOf(older), viewModel.bookmarks.value)
    }
}
