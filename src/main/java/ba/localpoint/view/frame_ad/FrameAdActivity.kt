/*
 * Shows one frame ad on screen. It takes the ad id from saved state or the launching intent, asks
 * the view model to fetch that ad, and builds the screen when the view model's LiveData delivers
 * it. The image, the title and the bottom bar's buttons are filled from the ad, and each button
 * hands off to another app through an intent. The id is written back in onSaveInstanceState so
 * that a recreated activity fetches the same ad.
 */
package ba.localpoint.view.frame_ad

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ba.localpoint.R
import ba.localpoint.model.frames.FrameAd
import ba.localpoint.view_model.frame_ad.FrameAdViewModel
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_frame_ad.*

class FrameAdActivity : AppCompatActivity() {
    private lateinit var viewModel: FrameAdViewModel
    // Stays empty when neither saved state nor the intent carries an id, and fetchAdData is then
    // called with the empty string.
    private var adId: String   = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frame_ad)
        setSupportActionBar(frame_ad_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        // Saved state takes precedence; otherwise the id comes from the launching intent
        savedInstanceState?.getString("adId")?.let { adId = it } ?: intent?.extras?.getString("adId")?.let { adId = it }
        viewModel = ViewModelProviders.of(this).get(FrameAdViewModel::class.java)
        viewModel.frameAd.observe(this, object: Observer<FrameAd> {
            override fun onChanged(frameAd: FrameAd?) {
            setupUI(frameAd!!)
            }
        })
        // Runs after the observer is registered, so the fetched ad reaches setupUI.
        viewModel.fetchAdData(adId)
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        // Restored in onCreate after recreation, so the same ad is fetched again.
        outState.putString("adId", adId)
        super.onSaveInstanceState(outState)
    }
    
    private fun setupUI(ad: FrameAd) {
        if (ad.image?.isNotBlank() == true) { Picasso.get().load(ad.image).into(ad_image) }
        title = ad.title
        
        // Must be set before setup(), because the bottom view's lazy buttons read frameAd on first
        // access and a lateinit property that is still unset throws.
        ad_bottom_bar.frameAd = ad
        ad_bottom_bar
                .setup()
        ad_bottom_bar?.visibility = View.VISIBLE
        // A button getter returns null when the ad lacks its data, so the safe calls simply skip
        // wiring that button.
        ad_bottom_bar?.emailButton?.setOnClickListener { openEmail(ad) }
        ad_bottom_bar?.mapsButton?.setOnClickListener { openMaps(ad) }
        ad_bottom_bar?.shareButton?.setOnClickListener { openShare(ad) }
        ad_bottom_bar?.phoneButton?.setOnClickListener { openPhone(ad) }
        // Tapping the image opens the ad's url, if it has one.
        ad_image?.setOnClickListener { openUrl(ad) }
    }
    
    private fun openUrl(ad: FrameAd) {
        // A null or empty url does nothing, and the same holds for every open* helper.
        val url: String = ad.url ?: return
        if (url.isNotEmpty()) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun openShare(ad: FrameAd) {
        val url: String = ad.shareUrl ?: return
        if (url.isNotEmpty()) {
            val type = "text/plain"
            ShareCompat.IntentBuilder.from(this)
                    .setType(type)
                    .setText(url)
                    .startChooser()
        }
    }
    
    private fun openEmail(ad: FrameAd) {
        val email: String = ad.email ?: return
        if (email.isNotEmpty()) {
            // fromParts builds the mailto URI from the raw address, and the chooser is shown with
            // no title.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
            intent.putExtra(Intent.EXTRA_SUBJECT, "")
            startActivity(Intent.createChooser(intent, null))
        }
    }
    
    private fun openMaps(ad: FrameAd) {
        val url: String = ad.mapsUrl ?: return
        if (url.isNotEmpty()) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
    
    private fun openPhone(ad: FrameAd) {
        val number: String = ad.phoneNumber ?: return
        if (number.isNotEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$number")
            startActivity(intent)
        }
    }
    
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // The toolbar's up arrow closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
