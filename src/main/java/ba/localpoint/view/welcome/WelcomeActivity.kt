/*
 * Shown above the article stream when the user is logged out: hosts WelcomeFragment, which opens
 * the login screen in its modes and finishes this activity to return to the stream.
 */
package ba.localpoint.view.welcome

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ba.localpoint.R

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.welcome_container, WelcomeFragment.newInstance())
                .commit()
        }
    }
}
