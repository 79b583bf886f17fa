package ba.localpoint.view.login

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import ba.localpoint.App
import ba.localpoint.MainActivity
import ba.localpoint.R
import ba.localpoint.idleUntil
import ba.localpoint.texts
import ba.localpoint.model.user.User
import ba.localpoint.view.welcome.WelcomeActivity
import backend.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A signed-out device and a freshly loaded backend. User is a process-wide object that Robolectric
 * keeps from test to test, and it holds the preferences of the first test's context, so those are
 * emptied too.
 */
fun signedOut() {
    BackendStandIn.reset()
    userPreferences().edit().clear().commit()
    App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().clear().commit()
    User.logout()
}

/** The preferences User keeps its state in. */
fun userPreferences() = User.javaClass.getDeclaredField("sharedPref").apply { isAccessible = true }.get(User) as SharedPreferences

/** Starts the app as the launcher does and returns the welcome screen it opens. */
fun welcomeScreen(): WelcomeActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
}

/** Starts the screen that [from] asked for with startActivityForResult. */
fun <T : Activity> startedForResult(from: Activity, type: Class<T>): T =
    Robolectric.buildActivity(type, shadowOf(from).nextStartedActivityForResult.intent).setup().get()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Fills the login form with [email] and [password] and taps the button. */
fun LoginActivity.signIn(email: String, password: String) {
    type(R.id.email, email)
    type(R.id.password, password)
    findViewById<View>(R.id.email_sign_in_button).performClick()
}

/** The dialog shown last, and the texts it shows. */
fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

fun AlertDialog?.shows(text: String) = this != null && isShowing && window!!.decorView.texts().contains(text)

/** Logs in from the welcome screen's Sign in, as a user does. */
fun loggedInAs(email: String): LoginActivity {
    val welcome = welcomeScreen()
    welcome.findViewById<View>(R.id.sign_in).performClick()
    return startedForResult(welcome, LoginActivity::class.java).apply {
        signIn(email, "secret")
        idleUntil { User.isLoggedIn && (isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true) }
    }
}
