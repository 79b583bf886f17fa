/*
 * Shows one form that signs a user in, registers a new account or registers digital access,
 * depending on three boolean flags taken from the launching intent or from saved state. onCreate
 * reads the flags, wires LoginViewModel callbacks, then sets field visibility and hints for the
 * chosen mode. The sign-in button validates only the fields of that mode before calling the
 * matching view model method. The view model reports back through start, error and finish
 * callbacks, which drive the progress overlay, error toasts and the activity result. Error
 * messages are also forwarded to SupportRequestViewModel.
 */
package ba.localpoint.view.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import ba.localpoint.R
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view_model.login.LoginViewModel
import ba.localpoint.view_model.support.SupportRequestViewModel

import com.bigkoo.svprogresshud.SVProgressHUD

import kotlinx.android.synthetic.main.login_activity.*

class LoginActivity : AppCompatActivity() {

    // Holds the callbacks below, so they must be registered before any login or register call can
    // report back.
    private lateinit var viewModel : LoginViewModel
    private lateinit var supportRequestViewModel: SupportRequestViewModel
    // Assigned only in the start callback, so the error and finish callbacks rely on the view
    // model firing start before them.
    private lateinit var loadingView : SVProgressHUD
    // These three flags choose the form mode; they default to false, which means a plain email and
    // password login.
    private var isRegister = false
    private var isRefresh = false
    private var isDigitalAccess = false

    companion object {
        fun show(activity: Activity) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        setSupportActionBar(login_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        supportRequestViewModel = ViewModelProviders.of(this).get(SupportRequestViewModel::class.java)
        // A missing key reads as false, so an intent without these extras still yields login mode.
        if (intent.extras != null) isRegister = intent.extras!!.getBoolean("isRegister")
        if (intent.extras != null) isRefresh = intent.extras!!.getBoolean("isRefresh")
        if (intent.extras != null) isDigitalAccess = intent.extras!!.getBoolean("isDigitalAccess")
        // Saved state is read after the intent, so after recreation the values written in
        // onSaveInstanceState win over the intent extras.
        if (savedInstanceState != null) {
            isRegister = savedInstanceState.getBoolean("isRegister")
            isRefresh = savedInstanceState.getBoolean("isRefresh")
            isDigitalAccess = savedInstanceState.getBoolean("isDigitalAccess")
        }

        // Set up the login form.

        viewModel.onStart = {
            // A new progress overlay is built on every start, so the callbacks always dismiss the
            // most recent one.
            loadingView = SVProgressHUD(this)
            loadingView.show()
        }
        // Shows the message to the user and also passes the message and email to the support
        // request view model.
        viewModel.onError = { message, userEmail ->
            loadingView.dismiss()
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            supportRequestViewModel.sendOnError(message, userEmail)
        }
        // On failure nothing more happens here. On success the subscription check decides the
        // result: RESULT_OK when User.isPro reports true, otherwise an alert that sets result code
        // 1 on confirm or cancel.
        viewModel.onFinish = { success ->
            loadingView.dismiss()
            if (success) {
                User.isPro {
                    if (!it) {
                        AlertDialog.Builder(this)
                            .setTitle(Strings.alert_no_subscription)
                            .setPositiveButton(Strings.ok) { _, _ ->
                                setResult(1)
                                finish()
                            }
                            .setOnCancelListener {
                                setResult(1)
                                finish()
                            }.show()
                    } else {
                        if (it) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
            }
        }

        // Blank means empty or whitespace only, so a field holding only spaces counts as missing
        // and shows the empty-fields toast.
        email_sign_in_button.setOnClickListener {
            // Digital access is tested first, so if both it and isRegister are true, only email,
            // password, abo number and first name are checked and sent.
            if (isDigitalAccess) {
                if (!email.text.toString().isBlank() && !password.text.toString().isBlank() &&
                    !aboNr.text.toString().isBlank() && !first_name.text.toString().isBlank()) {
                    viewModel.registerDigitalAccess(email.text.toString(), password.text.toString(), aboNr.text.toString(), first_name.text.toString())
                } else {
                    Toast.makeText(this, Strings.empty_fields, Toast.LENGTH_SHORT).show()
                }
            } else if (isRegister) {
                if (!email.text.toString().isBlank() && !password.text.toString().isBlank() &&
                    !last_name.text.toString().isBlank() && !first_name.text.toString().isBlank() &&
                    !address.text.toString().isBlank() && !zip.text.toString().isBlank() &&
                    !city.text.toString().isBlank() && !phone.text.toString().isBlank()
                ) {
                    viewModel.register(
                        email.text.toString(),
                        password.text.toString(),
                        first_name.text.toString(),
                        last_name.text.toString(),
                        address.text.toString(),
                        zip.text.toString(),
                        city.text.toString(),
                        phone.text.toString()
                    )
                } else {
                    Toast.makeText(this, Strings.empty_fields, Toast.LENGTH_SHORT).show()
                }
            } else {
                if (!email.text.toString().isBlank() && !password.text.toString().isBlank()) {
                    viewModel.login(email.text.toString(), password.text.toString())
                } else {
                    Toast.makeText(this, Strings.empty_fields, Toast.LENGTH_SHORT).show()
                }
            }
        }
        email.hint = Strings.email
        password.hint = Strings.password
        password.setImeActionLabel(Strings.action_sign_in_short, EditorInfo.IME_ACTION_DONE)
        email_sign_in_button.text = Strings.action_sign_in
        // With isRegister and isDigitalAccess both true, every register field and the abo number
        // field are shown, yet the click handler above validates only the digital-access fields.
        first_name_layout.visibility = if(isRegister || isDigitalAccess) View.VISIBLE else View.GONE
        last_name_layout.visibility = if(isRegister) View.VISIBLE else View.GONE
        address_layout.visibility = if(isRegister) View.VISIBLE else View.GONE
        zip_layout.visibility = if(isRegister) View.VISIBLE else View.GONE
        city_layout.visibility = if(isRegister) View.VISIBLE else View.GONE
        phone_layout.visibility = if(isRegister) View.VISIBLE else View.GONE
        abo_nr_layout.visibility = if(isDigitalAccess) View.VISIBLE else View.GONE
        first_name.hint = Strings.first_name
        last_name.hint = Strings.last_name
        phone.hint = Strings.phone
        address.hint = Strings.address
        zip.hint = Strings.zip
        city.hint = Strings.city
        aboNr.hint = "Abo Nr"
        reset_password_button.text = Strings.resetPassword
        // Password reset is offered in login and digital-access modes and hidden only during
        // registration.
        reset_password_button.visibility = if(isRegister) View.GONE else View.VISIBLE
        reset_password_button.setOnClickListener {
            startActivity(Intent(this, ResetPasswordActivity::class.java))
        }
        // Logs a screen view under the activity's simple class name with no extra properties.
        AnalyticsTracker.trackScreenView(javaClass.simpleName, hashMapOf())
    }

    // Stores the flags so the same form mode is restored after the activity is recreated.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isRegister", isRegister)
        outState.putBoolean("isRefresh", isRefresh)
        outState.putBoolean("isDigitalAccess", isDigitalAccess)
        super.onSaveInstanceState(outState)
    }

    // The toolbar's up arrow closes the activity without setting a result.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
