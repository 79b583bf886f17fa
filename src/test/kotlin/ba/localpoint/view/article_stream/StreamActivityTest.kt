package ba.localpoint.view.article_stream

import android.content.Intent
import ba.localpoint.MainActivity
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.texts
import ba.localpoint.view.welcome.WelcomeActivity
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
class StreamActivityTest {

    @Test
    fun launchShowsTheStreamWithTheBackendsArticlesAndTheWelcomeScreenWhenLoggedOut() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The welcome screen is started last, above the stream.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, started.component!!.className)

        val stream = Robolectric.buildActivity(StreamActivity::class.java, Intent(started)).setup().get()
        idleUntil { stream.window.decorView.texts().contains("City council approves the new tram line") }
        assertTrue(main.isFinishing)
    }
}
