/*
 * Checks the support screen opened from the stream drawer's Support tile. It sends one request of
 * each type with its fields and system info, shows an error and stays open when the backend is
 * stopped, and enables send only with a message and an e-mail. supportTileIntent goes from
 * MainActivity to the stream, scrolls the drawer to its last row and taps Support. Each test
 * builds SupportRequestActivity from the intent that tap produced. Every test starts signed out,
 * and the last one logs in partway through.
 */
package ba.localpoint.view.support

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.MainActivity
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.texts
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.login.latestAlert
import ba.localpoint.view.login.loggedInAs
import ba.localpoint.view.login.shows
import ba.localpoint.view.login.signedOut
import backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class SupportRequestActivityTest {

    @Before
    fun start() = signedOut()

    /** The intent the drawer's support tile starts. */
    private fun supportTileIntent(): Intent {
        // MainActivity may start more than one activity. The sequence takes its started intents in
        // turn until it reaches the stream's, and first fails if none is the stream.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stream = Robolectric.buildActivity(StreamActivity::class.java,
            generateSequence { shadowOf(main).nextStartedActivity }.first { it.component!!.className == StreamActivity::class.java.name }).setup().get()
        val drawer = stream.findViewById<RecyclerView>(R.id.stream_drawer_list)
        // Waits until the drawer has more than one row.
        idleUntil { drawer.adapter?.itemCount ?: 0 > 1 }
        // Scrolls to the last row so that Support, the last entry, gets bound.
        drawer.scrollToPosition(drawer.adapter!!.itemCount - 1)
        idleUntil { drawer.texts().contains("Support") }
        (0 until drawer.childCount).map { drawer.getChildAt(it) }.single { it.texts().contains("Support") }.performClick()
        return shadowOf(stream).nextStartedActivity
    }

    private fun SupportRequestActivity.field(id: Int) = findViewById<EditText>(id)

    /**
     * Builds a new menu and runs create and then prepare on it, as the framework does before
     * showing a menu, so isEnabled reflects the fields' current text.
     */
    private fun SupportRequestActivity.sendEnabled(): Boolean {
        val menu = RoboMenu(this)
        onCreateOptionsMenu(menu)
        onPrepareOptionsMenu(menu)
        return menu.findItem(R.id.action_send).isEnabled
    }

    @Test
    fun supportTileSendsARequestOfEachTypeWithItsFieldsAndShowsDone() {
        val intent = supportTileIntent()
        // Each spinner position is sent as the type with the same number, written as text.
        for ((position, type) in listOf(0 to "0", 1 to "1", 2 to "2")) {
            // Each type gets a fresh screen built from the same intent.
            val support = Robolectric.buildActivity(SupportRequestActivity::class.java, intent).setup().get()
            // Waits until the message field can be found.
            idleUntil { support.field(R.id.support_messageTextView) != null }
            assertEquals(listOf("Contact the newsroom", "Technical support", "Other"),
                support.findViewById<Spinner>(R.id.spinner1).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } })
            support.findViewById<Spinner>(R.id.spinner1).setSelection(position)
            support.field(R.id.support_emailTextView).setText("ana@example.com")
            support.field(R.id.support_messageTextView).setText("Message $position")
            shadowOf(support).clickMenuItem(R.id.action_send)
            // Sending ends in a Done alert.
            idleUntil { latestAlert().shows("Done") }

            val sent = BackendStandIn.supportRequests.last()
            assertEquals(listOf("support", "Message $position", type, "ana@example.com"), listOf(sent.kind, sent.message, sent.type, sent.email))
            // The user is signed out, so sysInfo reports no subscription.
            assertTrue(sent.sysInfo, sent.sysInfo.contains("os=Android") && sent.sysInfo.contains("subscriptionDate=no subscription"))
            latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Confirming Done closes the screen.
            idleUntil { support.isFinishing }
        }
        // Three requests, one for each pass of the loop.
        assertEquals(3, BackendStandIn.supportRequests.size)

        val support = Robolectric.buildActivity(SupportRequestActivity::class.java, intent).setup().get()
        support.findViewById<View>(R.id.contact_website_button).performClick()
        // The contact button opens the backend's contact page in a view intent.
        assertEquals("http://127.0.0.1:8089/pages/contact.html", shadowOf(support).nextStartedActivity.dataString)
    }

    @Test
    fun aRequestThatCannotBeSentSaysSoAndKeepsTheScreen() {
        val support = Robolectric.buildActivity(SupportRequestActivity::class.java, supportTileIntent()).setup().get()
        idleUntil { support.field(R.id.support_messageTextView) != null }
        support.field(R.id.support_emailTextView).setText("ana@example.com")
        support.field(R.id.support_messageTextView).setText("Hello")
        // Stopping the backend makes the send fail. The finally block restarts it, so the
        // following tests find it running even if an assert here fails.
        BackendStandIn.stop()
        try {
            shadowOf(support).clickMenuItem(R.id.action_send)
            // A failed connection can take longer to report, hence the longer limit.
            idleUntil(30000) { latestAlert().shows("Sending failed. Please try again.") }
            latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { true }
            // After a failure the screen stays open, with the typed text kept for another try.
            assertFalse(support.isFinishing)
        } finally {
            BackendStandIn.start()
        }
    }

    @Test
    fun sendIsEnabledOnlyWithAMessageAndAnEmailWhichALoggedInUserBrings() {
        val support = Robolectric.buildActivity(SupportRequestActivity::class.java, supportTileIntent()).setup().get()
        idleUntil { support.field(R.id.support_messageTextView) != null }
        assertFalse(support.sendEnabled())
        support.field(R.id.support_emailTextView).setText("ana@example.com")
        assertFalse("no message", support.sendEnabled())
        // A message of only spaces counts as no message.
        support.field(R.id.support_messageTextView).setText("   ")
        assertFalse("blank message", support.sendEnabled())
        support.field(R.id.support_emailTextView).setText("")
        support.field(R.id.support_messageTextView).setText("Hello")
        assertFalse("no e-mail", support.sendEnabled())

        loggedInAs("reader@example.com")
        // A new screen is built after the login.
        val loggedIn = Robolectric.buildActivity(SupportRequestActivity::class.java, supportTileIntent()).setup().get()
        idleUntil { loggedIn.field(R.id.support_messageTextView) != null }
        // For a logged-in user the e-mail field is hidden, and a message alone enables send.
        assertEquals(View.GONE, loggedIn.field(R.id.support_emailTextView).visibility)
        loggedIn.field(R.id.support_messageTextView).setText("Hello")
        assertTrue(loggedIn.sendEnabled())
        shadowOf(loggedIn).clickMenuItem(R.id.action_send)
        idleUntil { BackendStandIn.supportRequests.isNotEmpty() }
        // The request carries the logged-in account's e-mail.
        assertEquals("reader@example.com", BackendStandIn.supportRequests.single().email)
    }
}
