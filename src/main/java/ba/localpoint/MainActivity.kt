/*
 * Acts as a routing screen that never stays open. It always starts the article stream and closes
 * itself. When the user is neither pro nor logged in, and login or registration is enabled, it
 * also starts the welcome screen. On every launch it then calls deleteDownloadedPDFs.
 */
package ba.localpoint

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ba.localpoint.model.user.User
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.deleteDownloadedPDFs
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.welcome.WelcomeActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        startActivity(Intent(this, StreamActivity::class.java))
        finish()
        // The welcome screen is started after the stream, so it opens above it.
        if(!User.isPro() && !User.isLoggedIn && (Config.enableLogin || Config.enableRegistration)) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
        }
        deleteDownloadedPDFs()
    }
}
