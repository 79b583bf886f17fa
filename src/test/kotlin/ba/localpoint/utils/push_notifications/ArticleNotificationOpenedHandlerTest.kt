/*
 * Drives ArticleNotificationOpenedHandler the way OneSignal would and checks where an opened
 * notification leads. The open helper builds an OSNotificationOpenResult carrying the given
 * additional data, calls notificationOpened, and reads back the Intent the application started.
 * The tests then build the activity from that Intent. An article_json link opens ArticleActivity,
 * with the paywall for a pro article. A url opens a web view there. Data with neither, or no data
 * at all, opens StreamActivity.
 */
package ba.localpoint.utils.push_notifications

import android.content.Intent
import android.view.View
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.texts
import ba.localpoint.view.article.ArticleActivity
import ba.localpoint.view.article.TRAM
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.login.signedOut
import ba.localpoint.view.web.WebViewFragment
import backend.BackendStandIn
import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OSNotificationPayload
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ArticleNotificationOpenedHandlerTest {

    /** Opens a notification with [data] as OneSignal does, and returns the Intent it started. */
    private fun open(data: JSONObject?): Intent {
        val result = OSNotificationOpenResult().apply {
            notification = OSNotification().apply { payload = OSNotificationPayload().apply { additionalData = data } }
            // Marked as an Opened action, the type a plain tap on the notification gives.
            action = OSNotificationAction().apply { type = OSNotificationAction.ActionType.Opened }
        }
        ArticleNotificationOpenedHandler().notificationOpened(result)
        // The Intent is read from the application's shadow, since no activity exists yet to start
        // it from.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun aNotificationWithAProArticleOpensItBehindThePayWallAndItSharesItsUrl() {
        // Signed out, so pro article 104 is expected to be gated.
        signedOut()
        val intent = open(JSONObject().put("article_json", "http://127.0.0.1:8089/localpoint/article").put("a", "104"))
        assertEquals(ArticleActivity::class.java.name, intent.component!!.className)
        val article = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
        idleUntil(30000) { article.window.decorView.texts().contains("Inside the plans for the new hospital") }
        val fragment = article.supportFragmentManager.findFragmentByTag("FRAGMENT")!!
        // The paywall popup is attached as a child fragment under this tag.
        idleUntil { fragment.childFragmentManager.findFragmentByTag("SUBSCRIPTION_POPUP") != null }

        fragment.view!!.findViewById<View>(R.id.share_fab).performClick()
        val chooser = shadowOf(article).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text is the article's share URL ending in its id, 104.
        assertEquals("http://127.0.0.1:8089/localpoint/share/104", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theArticleOfANotificationStillShowsWhenItsScreenIsRecreatedBeforeItArrives() {
        val intent = open(JSONObject().put("article_json", "http://127.0.0.1:8089/localpoint/article").put("a", "101"))
        // The first request gets no answer.
        BackendStandIn.stop()
        // The backend is started again in finally, so a failed setup cannot leave it down for
        // later tests.
        val controller = try {
            Robolectric.buildActivity(ArticleActivity::class.java, intent).setup()
        } finally {
            BackendStandIn.start()
        }
        // Turned, as on rotation.
        controller.recreate()
        // TRAM is the title of article 101, so the recreated screen must fetch and show it once
        // the backend answers again.
        idleUntil(30000) { controller.get().window.decorView.texts().contains(TRAM) }
    }

    @Test
    fun aNotificationWithAUrlOpensItAndOneWithoutEitherOpensTheStream() {
        val intent = open(JSONObject().put("url", "http://127.0.0.1:8089/pages/contact.html").put("a", "102"))
        assertEquals(ArticleActivity::class.java.name, intent.component!!.className)
        val article = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
        // A url payload is shown by a WebViewFragment under the same tag that articles use.
        assertTrue(article.supportFragmentManager.findFragmentByTag("FRAGMENT") is WebViewFragment)

        // A payload with only an "a" field, lacking both article_json and url, falls back to the
        // stream, as a null payload does.
        assertEquals(StreamActivity::class.java.name, open(JSONObject().put("a", "102")).component!!.className)
        assertEquals(StreamActivity::class.java.name, open(null).component!!.className)
    }
}
