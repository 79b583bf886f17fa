package ba.localpoint.view.article_stream

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.adapter.article_stream.PDFStreamRecyclerViewAdapter
import ba.localpoint.idleUntil
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.tile.Tile
import ba.localpoint.texts
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.pdf.PDFActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The view below [root] showing [text], as a user finds it on screen. */
fun viewWithText(root: View, text: String): View? = when {
    // A TextView matches only when its whole text equals the query. ViewGroups are searched
    // depth-first in child order, so the first match stops the search and hides any later views
    // with the same text.
    root is TextView && root.text.toString() == text -> root
    // asSequence keeps the search lazy, so once a child's subtree yields a match the remaining
    // children are not visited.
    root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { viewWithText(root.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** Opens the e-paper tile from the stream's drawer and waits for the editions. */
fun openEpaperTile(): StreamActivity {
    val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
    // Drawer rows come from the backend, so the label can appear only after several rounds of
    // waiting; 30000 is the limit passed to idleUntil.
    idleUntil(30000) { viewWithText(stream.window.decorView, "E-paper") != null }
    // The label's parent is clicked when it has a click listener, otherwise the label itself, so
    // the tap reaches whichever view holds the row's handler.
    viewWithText(stream.window.decorView, "E-paper")!!.let { (it.parent as? View)?.takeIf { p -> p.hasOnClickListeners() } ?: it }.performClick()
    idleUntil(30000) {
        // Each check first advances the main looper by 20 ms, so posted adapter and layout work
        // runs between checks.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        // The helper requires both an item count of 2 and the visible "10 May 2024" text, so it
        // returns only once the rows are bound, not merely once the adapter holds data.
        stream.findViewById<RecyclerView>(R.id.stream_list)?.adapter?.itemCount == 2 && stream.findViewById<View>(R.id.stream_list).texts().contains("10 May 2024")
    }
    return stream
}

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class PDFStreamFragmentTest {

    @Test
    fun theEpaperTileListsTheEditionsAndDownloadsOneWithItsMark() {
        val stream = openEpaperTile()
        val list = stream.findViewById<RecyclerView>(R.id.stream_list)
        // The adapter's pdfs keep the newest edition at position 0, and the rest of the test
        // relies on that order.
        assertEquals(listOf("lp-2024-05-10", "lp-2024-05-03"), (list.adapter as PDFStreamRecyclerViewAdapter).pdfs.map { it.id })

        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        val button = row.findViewById<TextView>(R.id.pdf_article_download_button)
        assertEquals(Strings.download, button.text.toString())
        button.performClick()
        // The download is asynchronous. The button switching its text to Strings.open is the only
        // sign the test waits on.
        idleUntil(30000) { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.pdf_article_download_button).text.toString() == Strings.open }
        // After the download, the file's path is stored in the "shared" preferences under the
        // edition's PDF URL. The !! fails the test if no entry was written.
        val stored = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("http://127.0.0.1:8089/pdf/lp-2024-05-10.pdf", null)!!
        // The stored path must point to a real file whose content starts with the PDF header.
        assertTrue(File(stored).readText().startsWith("%PDF"))
        // Its button now opens it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.pdf_article_download_button).performClick()
        // The second click on the same button starts an activity carrying the edition as the
        // Parcelable "pdf" extra instead of downloading again.
        assertEquals("lp-2024-05-10", shadowOf(stream).nextStartedActivity.getParcelableExtra<PDF>("pdf")!!.id)

        // The list is kept for offline use under the tile's id, once however often it is refreshed.
        val cached = { JSONArray(App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("cached_pdfs_30", "[]")) }
        // Index 1 holds the older edition, so the cache keeps the list's order.
        assertEquals("lp-2024-05-03", cached().getJSONObject(1).getString("id"))
        val swipe = list.parent as SwipeRefreshLayout
        // The listener the pull-down gesture calls.
        val pulled = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        repeat(2) {
            // isRefreshing is set to true first so the wait below means something: it ends only
            // when the fragment clears the flag after reloading.
            swipe.isRefreshing = true
            pulled.onRefresh()
            idleUntil(30000) { !swipe.isRefreshing }
        }
        // After two refreshes the cache still holds two entries, so a reload replaces the stored
        // list rather than appending to it.
        assertEquals(2, cached().length())

        list.scrollToPosition(1)
        // The holder for position 1 exists only after layout, so the looper is advanced inside the
        // wait.
        idleUntil(30000) { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); list.findViewHolderForAdapterPosition(1) != null }
        // Tapping the row itself, not its download button, starts PDFActivity directly.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val opened = shadowOf(stream).nextStartedActivity
        assertEquals(PDFActivity::class.java.name, opened.component!!.className)
        assertEquals("lp-2024-05-03", opened.getParcelableExtra<PDF>("pdf")!!.id)
    }

    @Test
    fun aTileWithNoEditionsEndsItsLoading() {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        // The tile is built by hand from JSON with type "13" and the backend's no-editions URL,
        // bypassing the drawer.
        val tile = Tile.init(JSONObject().put("id", "31").put("name", "Archive").put("type", "13").put("url", "http://127.0.0.1:8089/localpoint/no-editions"))
        // commitNow attaches the fragment synchronously, so the spinner can be checked on the very
        // next line while the fetch is still pending.
        stream.supportFragmentManager.beginTransaction().replace(R.id.stream_container, PDFStreamFragment.newInstance(tile)).commitNow()
        val spinner = stream.findViewById<View>(R.id.stream_progressBar)
        assertEquals(View.VISIBLE, spinner.visibility)
        idleUntil(30000) { spinner.visibility != View.VISIBLE }
        // An empty answer must both hide the spinner and leave the adapter with zero rows.
        assertEquals(0, stream.findViewById<RecyclerView>(R.id.stream_list).adapter!!.itemCount)
    }
}
