/*
 * Gathers a support request (type, email and description) from the rows of SupportRequestAdapter
 * and sends it through SupportRequestViewModel. Each adapter callback stores the edited value in a
 * field and invalidates the options menu. That makes onPrepareOptionsMenu run again, and it
 * enables Send only while the description and email are both non-blank. The email is filled in
 * from User when someone is logged in. Sending shows an SVProgressHUD and passes the request
 * type's value as text to the view model. Its callback hides the HUD and shows a dialog whose OK
 * or cancel closes the activity.
 */
package ba.localpoint.view.support

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.adapter.support.SupportRequestAdapter
import ba.localpoint.model.user.User
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view_model.support.SupportRequestViewModel

import com.bigkoo.svprogresshud.SVProgressHUD

class SupportRequestActivity : AppCompatActivity() {
    private lateinit var viewModel: SupportRequestViewModel
    lateinit var loading: SVProgressHUD

    /**
     * Stays SUPPORT until the adapter reports a title choice.
     */
    var reqType: ReqType = ReqType.SUPPORT
    private var reqMessage = ""
    /**
     * Starts empty, so Send stays disabled until the user types an address or User supplies one.
     */
    var email = ""

    val adapter: SupportRequestAdapter = SupportRequestAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_request)
        viewModel = ViewModelProviders.of(this).get(SupportRequestViewModel::class.java)

        if (User.isLoggedIn) {
            email = User.email
        }

        loading = SVProgressHUD(this)

        val toolbar = findViewById<Toolbar>(R.id.support_request_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setDisplayShowHomeEnabled(true)
            this.title = Strings.supportRequest
        }


        adapter.apply {
            this.onEditTitle = {
                this@SupportRequestActivity.reqType = when (it) {
                    0 -> ReqType.PUBLISHER
                    1 -> ReqType.SUPPORT
                    else -> ReqType.OTHER
                }
                this@SupportRequestActivity.invalidateOptionsMenu()
            }
            this.onEditEmail = {
                email = it ?: ""
                this@SupportRequestActivity.invalidateOptionsMenu()
            }
            this.onEditDescription = {
                reqMessage = it ?: ""
                this@SupportRequestActivity.invalidateOptionsMenu()
            }
        }

        findViewById<RecyclerView>(R.id.support_request_list).apply {
            layoutManager = LinearLayoutManager(this@SupportRequestActivity)
            adapter = this@SupportRequestActivity.adapter
        }
        findViewById<RecyclerView>(R.id.support_request_list).adapter?.notifyDataSetChanged()

        findViewById<Button>(R.id.contact_website_button).apply {
            text = Strings.supportRequest + " Website"
        }

        findViewById<Button>(R.id.contact_website_button).setOnClickListener {
            // The configured address is parsed into a Uri, and ACTION_VIEW hands it to whichever
            // app handles it.
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(Config.contact_website))
            startActivity(myIntent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.support_request_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // isBlank counts whitespace as empty, so a description of only spaces keeps Send disabled.
        menu?.findItem(R.id.action_send)?.apply { isEnabled = !reqMessage.isBlank() && !email.isBlank() }
        // The title is set from Strings each time the menu is prepared instead of from the menu
        // resource.
        menu?.findItem(R.id.action_send)?.title = Strings.send

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_send -> send()
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun send() {
        loading.show()

        // Repeats the menu's enablement check before calling the view model.
        if (!reqMessage.isBlank() && !email.isBlank()) {
            // The enum's value goes to the view model as a string. The trailing lambda is the
            // completion callback and receives a Boolean result.
            viewModel.send(reqMessage, email, reqType.value.toString()) {
                loading.dismiss()
                // On success, pressing OK or cancelling the dialog both end the activity.
                if (it) {
                    AlertDialog.Builder(this).setTitle(Strings.done)
                        .setPositiveButton(Strings.ok) { _, _ -> finish() }
                        .setOnCancelListener { finish() }
                        .show()

                } else {
                    // A failed send says so and keeps the screen, so the request can be sent again.
                    AlertDialog.Builder(this).setTitle(Strings.send_failed)
                        .setPositiveButton(Strings.ok) { _, _ -> }
                        .show()
                }
            }
        }
    }
}
