/*
 * Hosts a single ad-rotator page. It reads the item and optional settings from intent extras and
 * shows an AdRotatorPageFragment built from them. It also sets up a title-less toolbar with an up
 * arrow and logs a screen view when the item has an id. Both the home button and navigate-up close
 * the activity.
 */
package ba.localpoint.view.ad_rotator

import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ba.localpoint.R
import ba.localpoint.model.ad_rotator.AdRotatorItem
import ba.localpoint.model.ad_rotator.AdRotatorItemSettings
import ba.localpoint.utils.analytics.AnalyticsTracker

class AdRotatorActivity : AppCompatActivity() {

    //MARK: - Properties
    var adRotatorSettings: AdRotatorItemSettings? = null
    lateinit var adRotatorItem: AdRotatorItem

    //MARK: Life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ad_rotator_activity)

        // The caller must put an AdRotatorItem under this key, since the non-null cast fails
        // otherwise; settings may be absent and stay null.
        adRotatorItem = intent.getParcelableExtra<Parcelable>("adRotatorItem") as AdRotatorItem
        adRotatorSettings = intent.getParcelableExtra<Parcelable>("adRotatorSettings") as AdRotatorItemSettings?
        if (savedInstanceState == null) {

            // Only on first creation, because after recreation the fragment manager restores the
            // existing fragment.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AdRotatorPageFragment.newInstance(adRotatorItem, adRotatorSettings))
                .commitNow()
        }
        val toolbar = findViewById<Toolbar>(R.id.adrotator_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        adRotatorItem.id?.let {
            AnalyticsTracker.trackScreenView(this.javaClass.simpleName, hashMapOf("id" to it))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> { finish() }
        }
        // Returns true for any item, so every menu selection counts as handled.
        return true
    }

    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }
}
