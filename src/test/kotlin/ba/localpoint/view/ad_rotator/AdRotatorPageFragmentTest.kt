/*
 * Checks the ad rotator that the article stream shows in row 3, together with its pages.
 * rotatorPager waits for the stream to load, scrolls the rotator row into view and waits until its
 * pager holds the feed's three items. shownPage and pageAt then reach a page fragment by asking
 * the FragmentStatePagerAdapter for the current position, which hands back the fragment already
 * made there. The tests cover hiding a rotator moved to the top, auto-scrolling, expanding an item
 * into AdRotatorActivity through a parcelled Intent, the per-item buttons and tap target, and
 * BannerView sending tapped links to the browser.
 */
package ba.localpoint.view.ad_rotator

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.adapter.article_stream.ArticleStreamRecyclerViewAdapter
import ba.localpoint.idleUntil
import ba.localpoint.model.ad_rotator.AdRotator
import ba.localpoint.texts
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.custom.BannerView
import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class AdRotatorPageFragmentTest {

    /** The rotator in the stream's fourth row, scrolled to, once it holds the feed's three items. */
    private fun rotatorPager(stream: StreamActivity): AutoScrollViewPager {
        val list = stream.findViewById<RecyclerView>(R.id.stream_list)
        // More than four items ensure that row 3 exists, with rows after it.
        idleUntil(30000) { (list?.adapter?.itemCount ?: 0) > 4 }
        // Row 3 has to be bound before findViewHolderForAdapterPosition can return its holder.
        list.scrollToPosition(3)
        val rotator = { list.findViewHolderForAdapterPosition(3) as? ArticleStreamRecyclerViewAdapter.AdRotatorViewHolder }
        // Each poll lets 20 ms of main-looper time pass so binding and the pager's adapter can
        // settle; a count of three means the feed arrived.
        idleUntil(30000) { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); rotator()?.adRotatorView?.adapter?.count == 3 }
        return rotator()!!.adRotatorView
    }

    /** The page fragment the rotator shows now. */
    private fun shownPage(pager: AutoScrollViewPager) =
            (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, pager.currentItem) as AdRotatorPageFragment

    /** The rotator's page [index], swiped to. */
    private fun pageAt(pager: AutoScrollViewPager, index: Int): AdRotatorPageFragment {
        pager.currentItem = index
        // A frame passes, so a pager that was laid out anew shows the page.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        return shownPage(pager)
    }

    @Test
    fun aRotatorFirstInTheStreamIsHidden() {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        val list = stream.findViewById<RecyclerView>(R.id.stream_list)
        // Waits for the feed to load past row 3 before reading the adapter's items.
        idleUntil(30000) { (list.adapter?.itemCount ?: 0) > 4 }
        val adapter = list.adapter as ArticleStreamRecyclerViewAdapter
        // The feed puts the rotator in row 3, a precondition for moving it.
        assertTrue(adapter.items[3] is AdRotator)
        // Moves the rotator into the first row.
        adapter.items.add(0, adapter.items.removeAt(3))
        adapter.notifyDataSetChanged()
        idleUntil(30000) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
            // A rotator in the first row is expected to collapse its item view to zero height
            // rather than leave the list.
            list.findViewHolderForAdapterPosition(0)?.itemView?.layoutParams?.height == 0
        }
    }

    @Test
    fun theStreamsRotatorPagesThroughTheFeedAndExpandsAnItemWithItsId() {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        val pager = rotatorPager(stream)
        // The rotator row shows its section heading.
        assertTrue(stream.findViewById<RecyclerView>(R.id.stream_list).findViewHolderForAdapterPosition(3)!!.itemView.texts().contains("Local offers"))

        val first = shownPage(pager).adRotatorItem.id
        // Lets 4.1 s of main-looper time pass; the shown item must then differ, so the rotator
        // advanced on its own.
        ShadowLooper.idleMainLooper(4100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNotEquals(first, shownPage(pager).adRotatorItem.id)
        // Visiting pages 0 to 2 must show the three feed ids, each once and in any order.
        assertEquals(setOf("rot-1", "rot-2", "rot-3"), (0 until 3).map { pageAt(pager, it).adRotatorItem.id }.toSet())
        val page = shownPage(pager)

        // The last button is expand; Android parcels the item on its way to the new screen.
        val bottom = page.requireView().findViewById<AdRotatorPageBottomView>(R.id.adrotator_actions)
        bottom.getChildAt(bottom.childCount - 1).performClick()
        val started = shadowOf(stream).nextStartedActivity
        assertEquals(AdRotatorActivity::class.java.name, started.component!!.className)
        val parcel = Parcel.obtain()
        started.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The extras class loader is set so the item's class can be found when the extras are read
        // back from the parcel.
        val delivered = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(javaClass.classLoader) }
        val full = Robolectric.buildActivity(AdRotatorActivity::class.java, delivered).setup().get()
        // Id and title must survive the parcel round trip.
        assertEquals(page.adRotatorItem.id, full.adRotatorItem.id)
        assertEquals(page.adRotatorItem.title, full.adRotatorItem.title)
    }

    @Test
    fun anItemsButtonsFollowWhatItHas() {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        val pager = rotatorPager(stream)
        // Finds the index holding the id by swiping to each page in turn, then swipes back to it,
        // because a page exists only once it is shown.
        val pageOf = { id: String -> pageAt(pager, (0 until 3).first { pageAt(pager, it).adRotatorItem.id == id }).requireView() }
        // Bakery: share, maps, phone, e-mail and expand; bikes: phone and expand.
        assertEquals(2, pageOf("rot-2").findViewById<AdRotatorPageBottomView>(R.id.adrotator_actions).childCount)
        val bakery = pageOf("rot-1")
        assertEquals(5, bakery.findViewById<AdRotatorPageBottomView>(R.id.adrotator_actions).childCount)

        val buttons = bakery.findViewById<AdRotatorPageBottomView>(R.id.adrotator_actions)
        buttons.phoneButton!!.performClick()
        // Phone starts an Intent with a tel: Uri carrying the item's number.
        assertEquals(Uri.parse("tel:+38733000001"), shadowOf(stream).nextStartedActivity.data)
        buttons.mapsButton!!.performClick()
        // Maps starts an Intent with a geo: Uri carrying the item's coordinates.
        assertEquals(Uri.parse("geo:43.8563,18.4131"), shadowOf(stream).nextStartedActivity.data)
        buttons.emailButton!!.performClick()
        // E-mail goes through a chooser, so only the chooser action is checked.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(stream).nextStartedActivity.action)
        // The settings let a tap on the item open its url.
        bakery.performClick()
        assertEquals(Uri.parse("http://127.0.0.1:8089/pages/banner.html"), shadowOf(stream).nextStartedActivity.data)
    }

    @Test
    fun aLinkTappedInTheBannerOpensInTheBrowser() {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        // A BannerView built directly with empty attributes, outside any article.
        val banner = BannerView(stream, Robolectric.buildAttributeSet().build())
        // Both load callbacks are empty; only the handling of links is under test.
        banner.load({}, {})
        // Calls the client as WebView would when a link in the page is tapped.
        shadowOf(banner).webViewClient.shouldOverrideUrlLoading(banner, "http://127.0.0.1:8089/pages/contact.html")
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("http://127.0.0.1:8089/pages/contact.html"), opened.data)
        // The banner stays on its own page, so the link did not load inside it.
        assertEquals("http://127.0.0.1:8089/pages/banner.html", shadowOf(banner).lastLoadedUrl)
    }
}
