/*
 * Exercises the stream screen end to end with Robolectric. The tests cover launch routing from
 * MainActivity, the welcome screen's login modes and the drawer's tiles with what each tile type
 * opens. They also cover paging of the article list, tapping an article, the toolbar menu, and
 * ArticleRepository used directly. Most tests begin with startStream, drive the drawer through
 * pickTile and then read started intents from the activity's shadow one by one, so the order of
 * those reads matters. User.logout runs after every test, so a login set by one test does not leak
 * into the next.
 */
package ba.localpoint.view.article_stream

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.MainActivity
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.drawerRow
import ba.localpoint.idleUntil
import ba.localpoint.model.article.Article
import ba.localpoint.model.article.ArticleStreamItem
import ba.localpoint.model.tile.Tile
import ba.localpoint.model.user.User
import ba.localpoint.pickTile
import ba.localpoint.relayout
import ba.localpoint.repository.ArticleRepository
import ba.localpoint.swipeUp
import ba.localpoint.shownTexts
import ba.localpoint.startStream
import ba.localpoint.texts
import ba.localpoint.view.ar.ARActivity
import ba.localpoint.view.article.ArticlePagerActivity
import ba.localpoint.view.favourites.FavouritesActivity
import ba.localpoint.view.gallery.GalleriesFragment
import ba.localpoint.view.pdf.PDFActivity
import ba.localpoint.view.login.LoginActivity
import ba.localpoint.view.settings.Settings2Activity
import ba.localpoint.view.support.SupportRequestActivity
import ba.localpoint.view.ui_settings.UISettingsActivity
import ba.localpoint.view.web.WebViewFragment
import ba.localpoint.view.welcome.WelcomeActivity
import backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class StreamActivityTest {

    @After
    fun logOut() = User.logout()

    @Test
    fun launchShowsTheStreamWithTheBackendsArticlesAndTheWelcomeScreenWhenLoggedOut() {
        // signedOut prepares a logged-out user, which is what makes MainActivity start the welcome
        // screen in addition to the stream.
        ba.localpoint.view.login.signedOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The welcome screen is started last, above the stream.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, started.component!!.className)

        // Intent(started) copies the recorded intent, so the stream is built with the same extras
        // MainActivity sent.
        val stream = Robolectric.buildActivity(StreamActivity::class.java, Intent(started)).setup().get()
        // The headline comes from the backend's first page, so the test waits for it to be fetched
        // and bound.
        idleUntil { stream.window.decorView.texts().contains("City council approves the new tram line") }
        // MainActivity finishes itself once it has handed off to the stream.
        assertTrue(main.isFinishing)
    }

    @Test
    fun welcomeScreenOpensTheLoginInItsModesAndSkipReturnsToTheStream() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Each pair names a button and the boolean extra that tells its login mode apart. sign_in
        // and register both report "isRegister", so they differ only in its value.
        val modes = listOf(R.id.sign_in to "isRegister", R.id.register to "isRegister", R.id.register_digital_access_button to "isDigitalAccess")
        val opened = modes.map { (button, key) ->
            welcome.findViewById<View>(button).performClick()
            val login = shadowOf(welcome).nextStartedActivityForResult
            assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
            // A missing extra reads as false, so the sign-in entry passes whether it sends
            // "isRegister" false or no extra at all.
            login.intent.getBooleanExtra(key, false)
        }
        assertEquals(listOf(false, true, true), opened)
        welcome.findViewById<View>(R.id.welcome_skip).performClick()
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun drawerListsTheTilesAndPickingACategoryShowsItsArticles() {
        val stream = startStream()
        // Every top-level tile must have a drawer row; the label is passed as the assertion
        // message, so a failure names the missing row.
        listOf("Sections", "E-paper", "Contact", "Photo galleries", "Appearance", "Preferences", "AR", "Support")
            .forEach { assertTrue(it, stream.drawerRow(it) != null) }
        // Sport is a submenu tile, so it has no row until its group is expanded.
        assertNull(stream.drawerRow("Sport"))

        // A group expands to its submenu tiles.
        stream.pickTile("Sections")
        stream.pickTile("Sport")
        idleUntil { stream.shownTexts().contains("Home side wins the derby 2:1") }
        // Picking the category replaces the top news list instead of adding its articles to it.
        assertFalse(stream.shownTexts().contains("City council approves the new tram line"))
    }

    @Test
    fun scrollingToTheBottomAddsTheNextPage() {
        val stream = startStream()
        val list = stream.findViewById<RecyclerView>(R.id.stream_list)
        assertFalse(stream.shownTexts().contains("Library extends its opening hours"))
        // before is the item count of the first page, taken before any further page is loaded.
        val before = list.adapter!!.itemCount

        // Scrolling to the last item and relaying out binds it; the swipe-up then supplies the
        // scroll the list's end-of-list loading reacts to.
        list.scrollToPosition(before - 1)
        list.relayout()
        list.swipeUp()
        idleUntil { list.adapter!!.itemCount > before }
        // The request for the second page must carry the form field from=5, the offset where that
        // page begins.
        assertTrue(BackendStandIn.requests.any { it.path == "/localpoint/articles" && it.form["from"] == "5" })
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        list.relayout()
        // This headline belongs to the appended page, so it is only bound once the list is
        // scrolled to its new end.
        assertTrue(stream.shownTexts().contains("Spring festival programme announced"))
    }

    @Test
    fun eachTileTypeOpensItsScreen() {
        // Being logged in adds the "Log out" tile that the end of this test uses.
        User.isLoggedIn = true
        val stream = startStream()
        // These tiles swap a fragment into stream_container rather than starting an activity.
        val shown = mapOf("E-paper" to PDFStreamFragment::class.java, "Contact" to WebViewFragment::class.java,
            "Photo galleries" to GalleriesFragment::class.java)
        shown.forEach { (title, fragment) ->
            stream.pickTile(title)
            // findFragmentById returns the container's current fragment, so each pick must replace
            // the previous one for the check to pass.
            assertEquals(fragment, stream.supportFragmentManager.findFragmentById(R.id.stream_container)!!.javaClass)
        }
        // A tapped edition opens the e-paper.
        stream.pickTile("E-paper")
        val editions = stream.findViewById<RecyclerView>(R.id.stream_list)
        // The editions load asynchronously, so the first row's holder exists only once they have
        // arrived and been laid out.
        idleUntil { editions.findViewHolderForAdapterPosition(0) != null }
        editions.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pdf = shadowOf(stream).nextStartedActivity
        assertEquals(PDFActivity::class.java.name, pdf.component!!.className)
        assertTrue(pdf.hasExtra("pdf"))

        // These tiles start an activity of their own, and each is read from the shadow right after
        // its pick.
        val opened = mapOf("Preferences" to Settings2Activity::class.java, "AR" to ARActivity::class.java,
            "Support" to SupportRequestActivity::class.java)
        opened.forEach { (title, activity) ->
            stream.pickTile(title)
            assertEquals(activity.name, shadowOf(stream).nextStartedActivity.component!!.className)
        }
        stream.pickTile("Appearance")
        // Appearance starts its screen for a result, so it is read from
        // nextStartedActivityForResult rather than nextStartedActivity.
        assertEquals(UISettingsActivity::class.java.name, shadowOf(stream).nextStartedActivityForResult.intent.component!!.className)

        // Logging out fetches the drawer again, now without the logout tile.
        stream.pickTile("Log out")
        // The logout itself takes effect at once, while the drawer is reloaded asynchronously.
        assertFalse(User.isLoggedIn)
        // Both conditions are required, so the wait ends only when the reloaded drawer has
        // arrived, not when the old one is merely cleared.
        idleUntil { stream.drawerRow("Log out") == null && stream.drawerRow("Top News") != null }
    }

    @Test
    fun aTappedArticleOpensThePagerAndTheToolbarMenuTheFavourites() {
        val stream = startStream()
        val list = stream.findViewById<RecyclerView>(R.id.stream_list)
        // The first row is article "101". The pager gets both that article and the whole first
        // page of five articles, so it can page between them.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pager = shadowOf(stream).nextStartedActivity
        assertEquals(ArticlePagerActivity::class.java.name, pager.component!!.className)
        assertEquals("101", pager.getParcelableExtra<Article>("article")!!.id)
        assertEquals(5, pager.getParcelableArrayListExtra<Article>("articles")!!.size)

        // onOptionsItemSelected is called directly with a RoboMenuItem, so no menu has to be
        // inflated or shown.
        stream.onOptionsItemSelected(RoboMenuItem(R.id.saved_epapers))
        val favourites = shadowOf(stream).nextStartedActivity
        assertEquals(FavouritesActivity::class.java.name, favourites.component!!.className)
        // The default of -1 makes a missing "type" extra fail the check instead of passing
        // unnoticed.
        assertEquals(1, favourites.getIntExtra("type", -1))
    }

    @Test
    fun aCategoryWithoutAUrlLeavesTheNextFetchFree() {
        val repository = ArticleRepository()
        // A CATEGORY tile with no URL is fetched and its callback ignored; only its effect on the
        // next fetch matters.
        repository.fetch(Tile().apply { type = Tile.TileType.CATEGORY.value.toString() }) { }
        var page: List<ArticleStreamItem>? = null
        repository.fetch(Tile.getTopNews()) { page = it }
        // The test passes only if this second fetch still delivers a non-empty page after the
        // URL-less one.
        idleUntil(30000) { page?.isNotEmpty() == true }
    }
}
