/*
 * Loads the password reset page in a WebView under a toolbar with an up arrow. A progress bar
 * stays visible until the page finishes loading, and tapping up closes the screen.
 */
package ba.localpoint.view.login

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import ba.localpoint.R
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomToolbar

class ResetPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        setSupportActionBar(findViewById<CustomToolbar>(R.id.reset_password_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = Strings.resetPassword
        val webSettings = findViewById<WebView>(R.id.reset_password_web_view).settings
        // JavaScript is enabled before loadUrl is called, so scripts on the reset page run from
        // the first load.
        webSettings.javaScriptEnabled = true
        findViewById<WebView>(R.id.reset_password_web_view).webViewClient = object : WebViewClient() {
            // WebView can report a finished page more than once, for example after redirects, and
            // setting GONE again each time has no further effect.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.reset_password_loading).visibility = View.GONE
            }
        }
        findViewById<WebView>(R.id.reset_password_web_view).loadUrl(Config.resetPasswordUrl)
    }

    /**
     * Up finishes the activity rather than navigating to a parent, and returns true to consume the
     * event. Every other item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
            if (item?.itemId == android.R.id.home) {
                finish()
                true
            } else {
                super.onOptionsItemSelected(item)
            }

}
