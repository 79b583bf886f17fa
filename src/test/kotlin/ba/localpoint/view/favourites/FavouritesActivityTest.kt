/*
 * Checks that items saved from their own screens are listed in FavouritesActivity and reopen with
 * their data intact. The saved helper builds a fresh stream and picks a menu item to start
 * FavouritesActivity. The tap extension waits for a row showing a given text, clicks it and
 * returns the intent it started. One test saves an article from the pager and checks the reopened
 * article's share URL, gallery captions, layout and comments status. The other reaches an edition
 * through the drawer, saves it from PDFActivity's menu and compares the reopened PDF with the
 * original.
 */
package ba.localpoint.view.favourites

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.viewpager.widget.ViewPager
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.article.Article
import ba.localpoint.model.article.ArticleCommentsStatus
import ba.localpoint.model.pdf.PDF
import ba.localpoint.texts
import ba.localpoint.view.article.ArticleActivity
import ba.localpoint.view.article.button
import ba.localpoint.view.article.openFromStream
import ba.localpoint.view.article.page
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.article_stream.PDFStreamFragment
import ba.localpoint.view.pdf.PDFActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class FavouritesActivityTest {

    /** Opens the saved list from the stream's menu, as the user does. */
    private fun saved(menuItem: Int): AppCompatActivity {
        // Each call builds a new stream, so the menu item alone decides which saved list is
        // opened.
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        shadowOf(stream).clickMenuItem(menuItem)
        val intent = shadowOf(stream).nextStartedActivity
        // Both saved_articles and saved_epapers start FavouritesActivity, and the intent's extras
        // are what tell the two lists apart.
        assertEquals(FavouritesActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(FavouritesActivity::class.java, intent).setup().get()
    }

    /** Taps the list's row showing this text and returns what it starts. */
    private fun AppCompatActivity.tap(text: String): Intent {
        val list = findViewById<RecyclerView>(R.id.favourites_list)
        // Rows load asynchronously. Only attached children are searched below, so the row has to
        // be laid out first.
        idleUntil { list.texts().contains(text) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.texts().contains(text) }.performClick()
        // The started intent is returned without launching it, so callers can check its extras
        // first.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun savedArticleIsListedAndOpensWithItsShareUrlImagesAndStyle() {
        val title = "Home side wins the derby 2:1"
        val pager = openFromStream()
        // Pager item 2 brings the derby article's page into view.
        pager.findViewById<ViewPager>(R.id.article_pager).currentItem = 2
        // Tapping the page's favourites button saves the article before the saved list is opened.
        pager.page(title).button(R.id.article_favourites_2).performClick()

        val intent = saved(R.id.saved_articles).tap(title)
        assertEquals(ArticleActivity::class.java.name, intent.component!!.className)
        // An article opened from the saved list carries "favourites" as its category.
        assertEquals("favourites", intent.getStringExtra("category"))
        val article = intent.getParcelableExtra<Article>("article")!!
        // The share URL, gallery captions, layout and comments status all survive saving, so the
        // whole article is stored, not just its title.
        assertEquals("http://127.0.0.1:8089/localpoint/share/103", article.shareUrl)
        assertEquals(listOf("The winning goal"), article.galleryItems.map { it.description })
        assertEquals(Article.ArticleUI.TITLE_BEFORE_IMAGE, article.ui)
        assertEquals(ArticleCommentsStatus.ENABLED, article.hasComments)

        val page = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
        page.page(title).findViewById<View>(R.id.share_fab).performClick()
        // Sharing goes through a chooser, so the text being shared sits in the intent wrapped
        // inside EXTRA_INTENT.
        val share = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(article.shareUrl, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun editionSavedFromItsMenuIsListedAndOpens() {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        // The drawer is opened directly and its rows are searched by text, without the shared
        // helpers.
        stream.findViewById<DrawerLayout>(R.id.stream_drawer_layout).openDrawer(GravityCompat.START)
        val drawer = stream.findViewById<RecyclerView>(R.id.stream_drawer_list)
        idleUntil { drawer.texts().contains("E-paper") }
        (0 until drawer.childCount).map { drawer.getChildAt(it) }.first { it.texts().contains("E-paper") }.performClick()
        // The most recently added fragment must be the e-paper list before its RecyclerView can be
        // looked up.
        idleUntil { stream.supportFragmentManager.fragments.last() is PDFStreamFragment }
        val list = stream.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.stream_list)
        // The editions arrive asynchronously, so the test waits for the first row to attach.
        idleUntil { list.childCount > 0 }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.texts().contains("10 May 2024") }.performClick()
        val opened = shadowOf(stream).nextStartedActivity
        val pdf = Robolectric.buildActivity(PDFActivity::class.java, opened).setup().get()
        // Clicking favourite_epaper in PDFActivity's menu saves the edition that is open.
        shadowOf(pdf).clickMenuItem(R.id.favourite_epaper)

        val intent = saved(R.id.saved_epapers).tap("10 May 2024")
        assertEquals(PDFActivity::class.java.name, intent.component!!.className)
        val saved = intent.getParcelableExtra<PDF>("pdf")!!
        val original = opened.getParcelableExtra<PDF>("pdf")!!
        // Equal urls and jsonString show that the saved copy holds the same data as the edition
        // that was opened.
        assertEquals(original.urls, saved.urls)
        assertEquals(original.jsonString, saved.jsonString)
        assertTrue(saved.urls.isNotEmpty())
        // Building PDFActivity from the saved intent must complete setup without throwing.
        Robolectric.buildActivity(PDFActivity::class.java, intent).setup()
    }
}
