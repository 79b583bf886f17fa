/*
 * UI tests for the article pages, plus helpers that other tests import to reach them. openPager
 * opens StreamActivity, clicks the stream row holding a title, and builds ArticlePagerActivity
 * from the Intent that click started. page then waits for the ArticlePageFragment whose view shows
 * that title and has loaded HTML into its WebView. find, html, button and icon walk the view tree
 * and read Robolectric shadows to inspect what a page shows. The tests cover full text and banner,
 * text size, sharing, saved articles, read-aloud, the gallery and the paywall. An @After step
 * settles pending work before logging out.
 */
package ba.localpoint.view.article

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.user.User
import ba.localpoint.texts
import ba.localpoint.utils.config.Config
import ba.localpoint.view.article_gallery.ArticleGalleryActivity
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.custom.BannerView
import ba.localpoint.view.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/**
 * Title of article 101, the default target; the share URL and speech files below use that id.
 */
const val TRAM = "City council approves the new tram line"

/** Taps the stream's article with this title and opens the page the app starts for it. */
fun openFromStream(title: String = TRAM): AppCompatActivity = openPager(title).get()

/**
 * Returns the controller rather than the activity, so callers can drive its lifecycle, as
 * readAloudLetsEachEngineGo does.
 */
fun openPager(title: String = TRAM): ActivityController<ArticlePagerActivity> {
    val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
    val list = stream.findViewById<RecyclerView>(R.id.stream_list)
    // Waits until the bound rows hold the title, because the click below searches only the rows
    // present as children.
    idleUntil { list.texts().contains(title) }
    (0 until list.childCount).map { list.getChildAt(it) }.first { it.texts().contains(title) }.performClick()
    // The click only records the Intent, so the pager activity is built from it by hand.
    val intent = shadowOf(stream).nextStartedActivity
    assertEquals(ArticlePagerActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(ArticlePagerActivity::class.java, intent).setup()
}

/**
 * Depth-first search: the view itself if it matches, otherwise its children in order; a matching
 * view's own children are not searched.
 */
fun <T : View> View.find(type: Class<T>): List<T> = when {
    type.isInstance(this) -> listOf(type.cast(this)!!)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
    else -> listOf()
}

/** The view of the shown page that holds the article with this title, once its text is shown. */
fun AppCompatActivity.page(title: String = TRAM): View {
    var page: View? = null
    idleUntil {
        // Searches both top-level fragments and their child fragments, since the page may sit
        // inside another fragment.
        page = supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }
            .filterIsInstance<ArticlePageFragment>().mapNotNull { it.view }
            .firstOrNull { it.texts().contains(title) && it.html() != null }
        page != null
    }
    return page!!
}

/**
 * Data last passed to loadDataWithBaseURL on the first WebView that had any, or null when none has
 * loaded yet.
 */
fun View.html(): String? = find(WebView::class.java).mapNotNull { shadowOf(it).lastLoadDataWithBaseURL?.data }.firstOrNull()

/**
 * Throws when no ImageButton below the view has the id.
 */
fun View.button(id: Int) = find(ImageButton::class.java).first { it.id == id }

/**
 * The resource id the button's drawable was made from, used to tell the icons apart.
 */
fun ImageButton.icon() = shadowOf(drawable).createdFromResId

@RunWith(RobolectricTestRunner::class)
@RConfig(application = TestApp::class)
class ArticlePageTest {

    /** User lives on between tests: the answers still under way land first, then it logs out. */
    @After
    fun logOut() {
        // Twenty rounds of a 50 ms sleep with the main looper idled each time, about one second
        // for late answers.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        User.logout()
    }

    @Test
    fun tappedArticleShowsTheFullTextAndTheBanner() {
        val activity = openFromStream()
        assertTrue(activity.page().html()!!.contains("The city council voted 31 to 4 on Thursday"))
        // The page's banner must load the URL set in the config.
        assertEquals(Config.banner.url, shadowOf(activity.findViewById<BannerView>(R.id.article_bannerView)).lastLoadedUrl)
        // Swiping shows the stream's next article.
        activity.findViewById<ViewPager>(R.id.article_pager).currentItem = 1
        assertTrue(activity.page("Old town market reopens").html()!!.contains("Forty stalls"))
    }

    @Test
    fun theBottomBarsTextButtonsChangeTheTextSize() {
        val bar = openFromStream().page().findViewById<ArticlePageBottomView>(R.id.article_bottom_bar)
        val before = Config.articleUI.textSize
        bar.increaseTextButton.performClick()
        // Each tap changes the size by 2.
        assertEquals(before + 2, Config.articleUI.textSize)
        bar.decreaseTextButton.performClick()
        assertEquals(before, Config.articleUI.textSize)
    }

    @Test
    fun textSizeUpEnlargesTextAndTitleAndIsKeptForTheNextArticle() {
        val page = openFromStream().page()
        val title = page.find(TextView::class.java).first { it.text == TRAM }
        val before = title.textSize
        page.findViewById<View>(R.id.increase_text_fab).performClick()
        idleUntil { title.textSize > before }
        // One step of 2 up from the starting size must give 18, both in the WebView and in the
        // saved "textSize" preference.
        assertEquals(18, page.find(WebView::class.java).first().settings.defaultFontSize)
        assertEquals(18, page.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getInt("textSize", 0))

        // A second page opened afresh must pick up the stored size.
        val next = openFromStream().page()
        assertEquals(title.textSize, next.find(TextView::class.java).first { it.text == TRAM }.textSize)
        // Down stops at the smallest size, 14.
        repeat(3) { next.findViewById<View>(R.id.decrease_text_fab).performClick() }
        assertEquals(14, Config.articleUI.textSize)
        // The WebView follows the clamped size.
        idleUntil { next.find(WebView::class.java).first().settings.defaultFontSize == 14 }
    }

    @Test
    fun shareOpensTheChooserWithTheShareUrl() {
        val activity = openFromStream()
        activity.page().findViewById<View>(R.id.share_fab).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text ends with the article id, 101.
        assertEquals("http://127.0.0.1:8089/localpoint/share/101", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun saveForLaterAddsAndRemovesTheArticle() {
        val star = openFromStream().page().button(R.id.article_favourites_1)
        star.performClick()
        // Saving goes straight into User.savedArticles.
        assertTrue(User.savedArticles.any { it.id == "101" })
        // A filled star marks the saved state and a bordered star the unsaved one.
        assertEquals(R.drawable.ic_star, star.icon())
        star.performClick()
        assertTrue(User.savedArticles.none { it.id == "101" })
        assertEquals(R.drawable.ic_star_border, star.icon())
    }

    @Test
    fun readAloudSpeaksTheTextIntoFilesAndPlaysThem() {
        val page = openFromStream().page()
        page.button(R.id.article_tts_1).performClick()
        // The host's engine reports that it is ready.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Every media file reports a length of 1000 ms and no preparation delay, so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The synthesis result is set before init is reported, because the spoken lines are
        // written once the engine is ready.
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        // One file per sentence, named after the article id and the sentence index: 101_0 and
        // 101_1.
        val files = (0..1).map { File(page.context.filesDir, "101_$it.wav") }
        // Each file holds its sentence's text, so the files show what was spoken for each line.
        assertEquals(listOf("The city council voted 31 to 4 on Thursday for the new tram line.", "Work is to start next spring and take three years."),
            files.map { it.readText().trim() })
        val bar = page.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar)
        // The play/pause button's tag reads "pause" while audio plays.
        idleUntil { bar.ttsPlayPauseButton.tag == "pause" }
        // Tapping again pauses.
        page.button(R.id.article_tts_1).performClick()
        assertEquals("play", bar.ttsPlayPauseButton.tag)
    }

    @Test
    fun readAloudReusesALineCachedBeforeAndSpeaksTheRest() {
        val page = openFromStream().page()
        File(page.context.filesDir, "101_0.wav").writeText("cached")
        page.button(R.id.article_tts_1).performClick()
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("cached", File(page.context.filesDir, "101_0.wav").readText())
        // Playback still starts with the cached line plus the newly spoken one.
        idleUntil { page.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar).ttsPlayPauseButton.tag == "pause" }
    }

    /** A tap while speech still loads lets the earlier engine go, and closing the page the last. */
    @Test
    fun readAloudLetsEachEngineGo() {
        val controller = openPager()
        val page = controller.get().page()
        page.button(R.id.article_tts_1).performClick()
        val first = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // A second tap before the first engine is ready creates a new engine.
        page.button(R.id.article_tts_1).performClick()
        val second = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertTrue(shadowOf(first).isShutdown)
        assertFalse(shadowOf(second).isShutdown)
        // Running the activity down to destroy must shut down the remaining engine.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(second).isShutdown)
    }

    @Test
    fun galleryShowsEachImageWithItsCaption() {
        val activity = openFromStream()
        val list = activity.page().findViewById<RecyclerView>(R.id.article_container_list)
        // Tapping the item at adapter position 2 is expected to open the gallery.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleGalleryActivity::class.java.name, intent.component!!.className)
        val gallery = Robolectric.buildActivity(ArticleGalleryActivity::class.java, intent).setup().get()
        val pager = gallery.findViewById<ViewPager>(R.id.gallery_view)
        // Two images in this article's gallery.
        assertEquals(2, pager.adapter!!.count)
        assertTrue(gallery.window.decorView.texts().contains("The planned route"))
        pager.currentItem = 1
        // After the swipe, the fragment for the second image, found by its file name, must resume.
        idleUntil { gallery.supportFragmentManager.fragments.any { (it as ArticleImageFragment).item.url.endsWith("a101-b.png") && it.isResumed } }
    }

    @Test
    fun proArticleShowsThePayWallUntilASubscriberLogsIn() {
        val activity = openFromStream()
        val pager = activity.findViewById<ViewPager>(R.id.article_pager)
        // The pager's article list can still be growing, so this waits for pro article 104 to
        // appear.
        idleUntil { (activity as ArticlePagerActivity).articles.any { it.id == "104" } }
        pager.currentItem = (activity as ArticlePagerActivity).articles.indexOfFirst { it.id == "104" }
        val title = "Inside the plans for the new hospital"
        val page = activity.page(title)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ArticlePageFragment>().first { it.view == page }
        // While no subscriber is logged in, the paywall popup is attached under this tag.
        idleUntil { fragment.childFragmentManager.findFragmentByTag("SUBSCRIPTION_POPUP") != null }
        page.findViewById<View>(R.id.subscription_popup_login).performClick()
        val loginIntent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<EditText>(R.id.email).setText("reader@example.com")
        login.findViewById<EditText>(R.id.password).setText("secret")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        // Login finishes itself after a successful sign-in.
        idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Delivers the login result by hand to the article screen that started login.
        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_OK, null)
        // Once a subscriber is in, the popup must be removed.
        idleUntil { fragment.childFragmentManager.findFragmentByTag("SUBSCRIPTION_POPUP") == null }
    }
}
