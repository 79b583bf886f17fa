/*
 * Covers the subscription offer screen reached through an article's pay-wall. offerScreen starts
 * MainActivity and follows its started intents to the stream. It scrolls until the subscribers'
 * article appears, opens it, taps Subscribe and builds the IAPActivity that was started for a
 * result. footer and buy then tap buttons in the list's footer or in an offer's row. The tests
 * check the offer list and skip, the no-billing toasts, login and refresh_login making the user
 * pro, a purchase under the paid billing shadows being registered with the backend, and an empty
 * config.
 */
package ba.localpoint.view.iap

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.MainActivity
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.iap.IAP
import ba.localpoint.model.user.User
import ba.localpoint.texts
import ba.localpoint.utils.config.IAPConfig
import ba.localpoint.utils.iap.PaidBillingBuilder
import ba.localpoint.utils.iap.PaidPublisherHelper
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.login.LoginActivity
import ba.localpoint.view.login.loggedInAs
import ba.localpoint.view.login.signIn
import ba.localpoint.view.login.signedOut
import ba.localpoint.view.login.startedForResult
import backend.BackendStandIn
import backend.Subscription
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class IAPActivityTest {

    @Before
    fun start() = signedOut()

    /**
     * A view matches only when its texts() are exactly this one string. A row holding more texts
     * is skipped, and the search goes down to the child showing only this text.
     */
    private fun View.withText(text: String): View? =
        if (texts() == listOf(text)) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }

    /** The stream, the subscribers' article in it, its pay-wall and the Subscribe button there. */
    private fun offerScreen(): IAPActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Started intents are drained until the shadow returns null. They come newest first, so
        // the last one is the stream, whatever screens were started above it.
        val starts = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        val stream = Robolectric.buildActivity(StreamActivity::class.java, starts.last()).setup().get()
        val list = stream.findViewById<RecyclerView>(R.id.stream_list)
        // A missing adapter counts as 0. The list must hold more than 3 items before scrolling
        // starts.
        idleUntil { list.adapter?.itemCount ?: 0 > 3 }
        idleUntil {
            // Each pass scrolls one position past the last attached child, capped at the final
            // index, so the list moves forward step by step until the article's row is attached.
            list.scrollToPosition(minOf(list.adapter!!.itemCount - 1, list.getChildAdapterPosition(list.getChildAt(list.childCount - 1)) + 1))
            stream.window.decorView.withText("Inside the plans for the new hospital") != null
        }
        stream.window.decorView.withText("Inside the plans for the new hospital")!!.performClick()
        // The class to build is read from the peeked intent and then popped with
        // nextStartedActivity, so whichever activity the article opens in gets built; the cast is
        // unchecked.
        val article = Robolectric.buildActivity(Class.forName(shadowOf(stream).peekNextStartedActivity().component!!.className) as Class<Activity>,
            shadowOf(stream).nextStartedActivity).setup().get()
        idleUntil { article.findViewById<View>(R.id.subscription_popup_subscribe)?.isShown == true }
        // The Subscribe button is only tapped once the wait above has shown it on screen.
        article.findViewById<View>(R.id.subscription_popup_subscribe).performClick()
        idleUntil { shadowOf(article).peekNextStartedActivityForResult() != null }
        // startedForResult builds IAPActivity from the article's start-for-result, so the offer
        // screen can later return its result to the article.
        val offers = startedForResult(article, IAPActivity::class.java)
        idleUntil { offers.list().childCount > 0 }
        return offers
    }

    private fun IAPActivity.list() = findViewById<RecyclerView>(R.id.subscription_list)

    /** Scrolls to the footer and taps one of its buttons. */
    private fun IAPActivity.footer(button: Int) {
        // The footer is the adapter's last item, so scrolling there attaches its buttons before
        // they are looked up.
        list().scrollToPosition(list().adapter!!.itemCount - 1)
        idleUntil { findViewById<View>(button) != null }
        findViewById<View>(button).performClick()
    }

    private fun IAPActivity.buy(title: String) {
        // single fails if no row or several attached rows show the title, so offer titles must be
        // unique among the rows on screen.
        val row = (0 until list().childCount).map { list().getChildAt(it) }.single { it.texts().contains(title) }
        row.findViewById<View>(R.id.subscription_action).performClick()
    }

    @Test
    fun payWallOpensTheOfferScreenWithConfigsOffersAndSkip() {
        val offers = offerScreen()
        assertEquals("Subscribe to LocalPoint", offers.title.toString())
        // Each position is scrolled into view and its texts are collected in order, so the
        // expected list follows adapter order, footer included.
        val texts = (0 until offers.list().adapter!!.itemCount).flatMap {
            offers.list().scrollToPosition(it)
            idleUntil { offers.list().findViewHolderForAdapterPosition(it) != null }
            offers.list().findViewHolderForAdapterPosition(it)!!.itemView.texts()
        }
        assertEquals(listOf(
            "Monthly", "Every article and the e-paper", "4.99 EUR a month", "Subscribe",
            "Yearly", "Every article and the e-paper", "49.99 EUR a year", "Subscribe",
            "Day pass", "Every article for 24 hours", "0.49 EUR", "Buy",
            "Subscriptions renew automatically until cancelled in your Google Play account.",
            "Terms of Service", "Privacy Policy", "Restore purchases", "Already subscribed? Log in"), texts)
        // clickMenuItem returns true only when the activity handled the skip item.
        assertTrue(shadowOf(offers).clickMenuItem(R.id.action_skip))
        assertTrue(offers.isFinishing)
    }

    @Test
    fun buyingAndRestoringWithoutAPlayStoreSayBillingIsUnavailableAndLeaveTheUserUnpaid() {
        val offers = offerScreen()
        offers.buy("Monthly")
        // With no Play Store available, the purchase shows this toast and does not finish the
        // screen.
        assertEquals("Billing is not available on this device.", ShadowToast.getTextOfLatestToast())
        // The reset makes the next check prove that restoring showed its own toast rather than the
        // purchase's.
        ShadowToast.reset()
        offers.footer(R.id.refresh_subscription)
        assertEquals("Billing is not available on this device.", ShadowToast.getTextOfLatestToast())

        assertFalse(offers.isFinishing)
        assertFalse(User.isPro())
        // No subscription was registered with the backend.
        assertTrue(BackendStandIn.subscriptionRegistrations.isEmpty())
    }

    @Test
    fun subscriberWhoLogsInFromTheOfferScreenIsProAndTheScreenCloses() {
        val offers = offerScreen()
        offers.footer(R.id.refresh_login)
        val login = startedForResult(offers, LoginActivity::class.java)
        login.signIn("reader@example.com", "secret")
        idleUntil { login.isFinishing }

        // The login result is delivered to the offer screen by hand, and handling it must finish
        // the screen with the user now pro.
        shadowOf(offers).receiveResult(login.intent, shadowOf(login).resultCode, null)
        assertTrue(offers.isFinishing)
        assertTrue(User.isPro())
    }

    @Test
    fun refreshLoginAsksTheBackendAgainAndFindsASubscriptionBoughtElsewhere() {
        loggedInAs("free@example.com")
        val offers = offerScreen()

        // The subscription is added only after the offer screen is built, so only the refresh can
        // find it.
        BackendStandIn.accounts.single { it.email == "free@example.com" }.subscriptions.add(Subscription("localpoint", "2099-01-01 00:00:00"))
        // Clearing the log first makes sure the request found below comes from this tap.
        BackendStandIn.clearRequests()
        offers.footer(R.id.refresh_login)
        idleUntil { offers.isFinishing }
        // The refresh request's form holds just the userID field.
        assertEquals(mapOf("userID" to "2"), BackendStandIn.requests.first { it.path.endsWith("/refresh_login") }.form)
        assertEquals(Activity.RESULT_OK, shadowOf(offers).resultCode)
        assertTrue(User.isPro())
    }

    @Test
    @Config(shadows = [PaidBillingBuilder::class, PaidPublisherHelper::class])
    fun aSubscriptionBoughtWhereBillingAnswersPaidMakesTheUserProAndIsRegistered() {
        // This test's shadows give it a sandbox of its own, whose BackendStandIn object may not be the
        // one serving the port; the serving one's log line (on the JVM's System.out) shows what it got.
        val log = ByteArrayOutputStream()
        val out = System.out
        // Autoflush is on, so each printed line reaches the buffer at once and the wait below can
        // see it.
        System.setOut(PrintStream(log, true))
        try {
            val offers = offerScreen()
            offers.buy("Monthly")
            // Both conditions are required, because the screen can finish before the registration
            // request has been logged.
            idleUntil { offers.isFinishing && log.toString().contains("/register_subscription") }

            assertEquals(Activity.RESULT_OK, shadowOf(offers).resultCode)
            assertTrue(User.isPro())
            // single requires exactly one logged registration line.
            val registered = log.toString().lines().single { it.contains("/register_subscription") }
            // Every listed part of the request, and the 200 status, must appear in that one line;
            // the line is the assertion message.
            listOf("purchaseToken=token-ba.localpoint.subscription.monthly", "orderId=GPA.3300-1",
                "signature=signature-ba.localpoint.subscription.monthly", "originalJson={\"orderId\":\"GPA.3300-1\"", "-> 200")
                .forEach { assertTrue(registered, registered.contains(it)) }
        } finally {
            // System.out is restored in finally, so a failed assertion cannot leave later tests
            // writing into the buffer.
            System.setOut(out)
            // Should this sandbox's stand-in be the one serving, it leaves the port to the next test's.
            BackendStandIn.stop()
        }
    }

    @Test
    fun anOfferWithoutSubscriptionsListsNone() {
        // A config whose "screen" object is empty yields empty offer lists rather than failing.
        val config = IAPConfig(JSONObject().put("screen", JSONObject()))
        assertEquals(listOf<IAP>(), config.iaps)
        assertEquals(listOf<IAP>(), config.subscriptionIAPs)
    }
}
