/*
 * Drives the login screen through Robolectric against BackendStandIn and checks each of its modes:
 * sign-in, refused sign-in, blank fields, registration, digital access, password reset and logging
 * out from the stream's drawer. Every test first runs signedOut, so neither User nor the backend
 * carries anything over. Screens are opened as a user would open them, from the welcome screen's
 * buttons, and loginFrom builds the activity that button started for a result. Background work is
 * awaited with idleUntil, and outcomes are read from User, result codes, toasts, dialogs, and the
 * requests and accounts the backend recorded.
 */
package ba.localpoint.view.login

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.MainActivity
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.user.User
import ba.localpoint.texts
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.welcome.WelcomeActivity
import backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/**
 * TestApp replaces the app's Application class for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class LoginActivityTest {

    /**
     * User lives for the whole process, so without this reset a login or a recorded request from
     * an earlier test would change what the next test sees.
     */
    @Before
    fun start() = signedOut()

    /**
     * Taps a welcome button, then builds the activity it asked for with startActivityForResult.
     * Each call takes the next started-for-result intent, so every call needs its own tap.
     */
    private fun loginFrom(welcome: WelcomeActivity, button: Int): LoginActivity {
        welcome.findViewById<View>(button).performClick()
        return startedForResult(welcome, LoginActivity::class.java)
    }

    /**
     * Walks the view tree depth first and returns true as soon as this view or any descendant is
     * an instance of type, so the progress overlay is found wherever it is nested.
     */
    private fun View.has(type: Class<*>): Boolean =
        type.isInstance(this) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).has(type) })

    @Test
    fun knownAccountLogsInFromTheWelcomeScreenWhichThenClosesOntoTheStream() {
        val welcome = welcomeScreen()
        val login = loginFrom(welcome, R.id.sign_in)
        login.signIn("reader@example.com", "secret")
        // The check runs before any idling, so the overlay has to appear as part of the tap
        // itself, while the backend has not yet answered.
        assertTrue("progress overlay while the backend answers", login.window.decorView.has(ProgressBar::class.java))
        idleUntil { login.isFinishing }

        // The login screen finishes with RESULT_OK after a successful sign-in.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(User.isLoggedIn)
        assertEquals("1", User.id)
        assertEquals("reader@example.com", User.email)
        // Comparing a Pair checks both names in one assert.
        assertEquals("Rea" to "Reader", User.firstName to User.lastName)
        assertEquals(listOf("localpoint"), User.epaperSubscriptions!!.map { it.publisher })
        // The expiry Date is read through Calendar to get its year.
        assertEquals(2099, Calendar.getInstance().apply { time = User.expirationDate!! }.get(Calendar.YEAR))
        // The password is kept in no readable form.
        assertFalse(userPreferences().all.values.any { it.toString().contains("secret") })

        // Robolectric does not pass results between activities by itself, so the login's result is
        // handed to the welcome screen by hand, and it must then finish.
        shadowOf(welcome).receiveResult(login.intent, shadowOf(login).resultCode, null)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun refusedLoginShowsTheBackendsErrorAndReportsIt() {
        val login = loginFrom(welcomeScreen(), R.id.sign_in)
        login.signIn("reader@example.com", "wrong")
        // The test waits for the error report to reach the backend, then checks the toast, User
        // and the screen afterwards.
        idleUntil { BackendStandIn.supportRequests.isNotEmpty() }

        assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast())
        assertFalse(User.isLoggedIn)
        assertFalse(login.isFinishing)
        // The error report of issue 14: type OTHER, the error text and the e-mail typed.
        val report = BackendStandIn.supportRequests.single()
        // The type "2" is the same value the support screen sends for its third spinner entry,
        // Other.
        assertEquals(listOf("error", "ERROR: Wrong e-mail or password.", "2", "reader@example.com"),
            listOf(report.kind, report.message, report.type, report.email))
        // sysInfo is passed as the assert's message, so a failure prints the whole text.
        assertTrue(report.sysInfo, report.sysInfo.contains("os=Android"))
    }

    @Test
    fun eachModeShowsItsFieldsAndABlankNeededFieldShowsTheEmptyFieldsMessageAndSendsNothing() {
        // Lists every optional row in layout order. The expected rows of each mode are compared
        // against this list filtered by visibility, so they must keep the same order.
        val all = listOf(R.id.first_name_layout, R.id.last_name_layout, R.id.address_layout, R.id.zip_layout,
            R.id.city_layout, R.id.phone_layout, R.id.abo_nr_layout, R.id.reset_password_button)
        // Per welcome button: the rows shown, and the values typed, all but one needed field.
        val modes = listOf(
            Triple(R.id.sign_in, listOf(R.id.reset_password_button), mapOf(R.id.email to "reader@example.com")),
            Triple(R.id.register, all - R.id.abo_nr_layout - R.id.reset_password_button, mapOf(
                R.id.email to "new@example.com", R.id.password to "pw", R.id.first_name to "Ana", R.id.last_name to "Anic",
                R.id.address to "Main 1", R.id.zip to "71000", R.id.city to "Sarajevo")),
            Triple(R.id.register_digital_access_button, listOf(R.id.first_name_layout, R.id.abo_nr_layout, R.id.reset_password_button),
                mapOf(R.id.email to "print@example.com", R.id.password to "pw", R.id.first_name to "Ana")))
        // One welcome screen serves all three modes, and each pass of the loop starts a new
        // LoginActivity from it.
        val welcome = welcomeScreen()
        for ((button, shown, values) in modes) {
            val login = loginFrom(welcome, button)
            assertEquals(shown, all.filter { login.findViewById<View>(it).visibility == View.VISIBLE })
            values.forEach { (id, text) -> login.type(id, text) }
            // Cleared after typing and before the tap, so the check below counts only what this
            // tap sent.
            BackendStandIn.clearRequests()
            login.findViewById<View>(R.id.email_sign_in_button).performClick()
            // A fixed wait followed by draining the main looper gives any request time to go out.
            // idleUntil cannot be used because the expected outcome is that nothing happens.
            Thread.sleep(300)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast())
            // The "register" substring also matches register_digital_access, so all three modes'
            // endpoints are covered.
            assertEquals(listOf<String>(), BackendStandIn.requests.map { it.path }.filter { "login" in it || "register" in it })
            // Reset so the next mode cannot pass on this mode's toast.
            ShadowToast.reset()
        }
    }

    @Test
    fun registeredAccountIsCreatedAtTheBackendAndCanThenLogIn() {
        val welcome = welcomeScreen()
        val register = loginFrom(welcome, R.id.register)
        // The extra fields are typed before signIn, because signIn taps the button.
        mapOf(R.id.first_name to "Ana", R.id.last_name to "Anic", R.id.address to "Main 1", R.id.zip to "71000",
            R.id.city to "Sarajevo", R.id.phone to "061111222").forEach { (id, text) -> register.type(id, text) }
        register.signIn("ana@example.com", "pw1")
        // No subscription: User.isPro(handler) asks the backend and billing (unavailable) and answers no.
        idleUntil { latestAlert().shows("No active subscription was found for this account.") }
        // single fails if the e-mail was registered twice or not at all.
        val account = BackendStandIn.accounts.single { it.email == "ana@example.com" }
        assertEquals(listOf("Ana", "Anic", "pw1", "Main 1", "71000", "Sarajevo", "061111222"),
            listOf(account.firstName, account.lastName, account.password) + listOf("address", "zip", "city", "phone").map { account.fields[it] })
        // Confirming the no-subscription alert is what lets the registration screen finish.
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { register.isFinishing }
        // A registration without a subscription ends with result code 1, not RESULT_OK (-1), and
        // that same code is passed on to the welcome screen.
        assertEquals(1, shadowOf(register).resultCode)
        shadowOf(welcome).receiveResult(register.intent, 1, null)
        assertTrue(welcome.isFinishing)

        // Logs out so the second sign-in starts from a signed-out state.
        User.logout()
        val login = loginFrom(welcomeScreen(), R.id.sign_in)
        login.signIn("ana@example.com", "pw1")
        // For an account without a subscription, sign-in ends on a showing alert rather than
        // finishing, so the test waits for both the login and the alert.
        idleUntil { User.isLoggedIn && latestAlert()?.isShowing == true }
        // User.id holds the backend's numeric account id in string form.
        assertEquals(account.id.toString(), User.id)
    }

    @Test
    fun digitalAccessSendsItsFourFieldsAndGivesTheSubscription() {
        val login = loginFrom(welcomeScreen(), R.id.register_digital_access_button)
        login.type(R.id.aboNr, "100200")
        login.type(R.id.first_name, "Ana")
        login.signIn("print@example.com", "pw2")
        idleUntil { login.isFinishing }

        // single fails if the request went out twice or not at all. form is the request's field
        // map.
        val sent = BackendStandIn.requests.single { it.path.endsWith("/register_digital_access") }.form
        // Because the whole map is compared, this also proves no other field, such as a last name,
        // was sent.
        assertEquals(mapOf("email" to "print@example.com", "password" to "pw2", "abo_nr" to "100200", "name" to "Ana"), sent)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Unlike a plain registration, which ends with result 1, digital access ends with
        // RESULT_OK and a pro user.
        assertTrue(User.isPro())
    }

    @Test
    fun resetPasswordLinkShowsTheResetPageWithProgressUntilItHasLoaded() {
        val login = loginFrom(welcomeScreen(), R.id.sign_in)
        login.findViewById<View>(R.id.reset_password_button).performClick()
        // The reset button starts a plain activity, not one for a result, so its intent is taken
        // from nextStartedActivity.
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val web = reset.findViewById<WebView>(R.id.reset_password_web_view)
        val progress = reset.findViewById<View>(R.id.reset_password_loading)

        // The reset page is loaded from the same local backend that handles the other requests.
        assertEquals("http://127.0.0.1:8089/localpoint/reset_password", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, progress.visibility)
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand to
        // end the loading state.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun logoutTileEndsTheSessionLeavesTheDrawerAndTheNextStartWelcomesAgain() {
        // The login happens before MainActivity starts, so the launch goes to the stream instead
        // of the welcome screen.
        loggedInAs("reader@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stream = Robolectric.buildActivity(StreamActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val drawer = stream.findViewById<RecyclerView>(R.id.stream_drawer_list)
        // A logged-in user's drawer has 10 rows. Scrolling to the last one makes RecyclerView bind
        // the Log out row, since only bound rows are children.
        idleUntil { drawer.adapter?.itemCount == 10 }
        drawer.scrollToPosition(9)
        idleUntil { drawer.texts().contains("Log out") }

        // Searches attached children only. single fails if Log out is bound twice or not at all.
        val row = (0 until drawer.childCount).map { drawer.getChildAt(it) }.single { it.texts().contains("Log out") }
        row.performClick()
        // These checks run right after the click with no idling, so logout has to take effect
        // synchronously.
        assertFalse(User.isLoggedIn)
        assertNull(User.id)
        assertFalse(User.isPro())
        // Signed out, the drawer has one row fewer, and Support becomes the last row.
        idleUntil { drawer.adapter?.itemCount == 9 }
        drawer.scrollToPosition(8)
        idleUntil { drawer.texts().contains("Support") && !drawer.texts().contains("Log out") }

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fresh launch must send the user to WelcomeActivity again.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
    }
}
