/*
 * Shows one ad item as a page: it loads the item's image and, depending on optional settings,
 * shows the title, a bar of action buttons and a tap handler. newInstance sets the item and
 * settings as plain properties, onSaveInstanceState writes them into the bundle and onCreate reads
 * them back, so adRotatorItem must be set by one of these paths before onCreateView runs. Each tap
 * or button launches an external intent or AdRotatorActivity and, when the item has an id, reports
 * an AdAction to AnalyticsTracker. Inside AdRotatorActivity the expand button is hidden and expand
 * does nothing.
 */
package ba.localpoint.view.ad_rotator

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import ba.localpoint.R
import ba.localpoint.model.ad_rotator.AdRotatorItem
import ba.localpoint.model.ad_rotator.AdRotatorItemSettings
import ba.localpoint.utils.analytics.AdAction
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.view.custom.CustomTextView
import com.squareup.picasso.Picasso

class AdRotatorPageFragment : Fragment() {

    companion object {
        /**
         * Sets the item and settings as properties rather than fragment arguments, so they survive
         * recreation only through the save and restore pair below.
         */
        fun newInstance(adRotatorItem: AdRotatorItem, adRotatorItemSettings: AdRotatorItemSettings?): AdRotatorPageFragment {
            val fragment = AdRotatorPageFragment()
            fragment.adRotatorItem = adRotatorItem
            fragment.adRotatorItemSettings = adRotatorItemSettings
            return fragment
        }
    }

    /**
     * Reading this before newInstance or onCreate has set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adRotatorItem: AdRotatorItem
    /**
     * Null selects the default layout: the action bar is shown and a tap opens the url, or expands
     * when there is no url.
     */
    var adRotatorItemSettings: AdRotatorItemSettings? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ad_rotator_page_fragment, container, false)
        // A null or blank image skips loading, so the ImageView keeps whatever the layout gives
        // it.
        if (!adRotatorItem.image.isNullOrBlank()) {
            Picasso.get()
                .load(adRotatorItem.image)
                .into(view.findViewById<ImageView>(R.id.ad_rotator_article_image))
        }

        if (adRotatorItemSettings != null) {
            if (adRotatorItemSettings!!.showTitle) {
                view.findViewById<CustomTextView>(R.id.ad_rotator_item_title).text = adRotatorItem.title
                view.findViewById<CustomTextView>(R.id.ad_rotator_item_title).visibility = View.VISIBLE
            } else {
                view.findViewById<CustomTextView>(R.id.ad_rotator_item_title).visibility = View.GONE
            }

            if (adRotatorItemSettings!!.showIcons) {
                val bottomView = view.findViewById<AdRotatorPageBottomView>(R.id.adrotator_actions)
                setupBottomBarAction(bottomView)
            } else {
                view.findViewById<AdRotatorPageBottomView>(R.id.adrotator_actions).visibility = View.GONE
            }

            // With openUrl false no click listener is set and tapping the page does nothing; with
            // it true, tapping an item without a url also does nothing, with no fallback to
            // expand.
            if (adRotatorItemSettings!!.openUrl) {
                view.setOnClickListener {
                    adRotatorItem.url?.let {
                        openUrl()
                    }
                }
            }
        } else {
            // Without settings the title's visibility is left as the layout declares it.
            val bottomView = view.findViewById<AdRotatorPageBottomView>(R.id.adrotator_actions)
            setupBottomBarAction(bottomView)
            view.setOnClickListener {
                if (adRotatorItem.url != null) {
                    openUrl()
                } else {
                    expand()
                }
            }
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a non-null value from the bundle overrides what newInstance set, so a fresh start
        // with a null bundle keeps the properties as they are.
        savedInstanceState?.getParcelable<AdRotatorItem?>("adRotatorItem")?.let {
            adRotatorItem = it
        }
        savedInstanceState?.getParcelable<AdRotatorItemSettings?>("adRotatorSettings")?.let {
            adRotatorItemSettings = it
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("adRotatorItem", adRotatorItem)
        // A null settings value is stored as null, which the restore in onCreate then skips.
        outState.putParcelable("adRotatorSettings", adRotatorItemSettings)
        super.onSaveInstanceState(outState)
    }

    private fun setupBottomBarAction(bottomView: AdRotatorPageBottomView) {
        bottomView.adRotatorItem = adRotatorItem
        bottomView.setup()
        bottomView.visibility = View.VISIBLE
        bottomView.emailButton?.setOnClickListener { openEmail() }
        bottomView.mapsButton?.setOnClickListener { openMaps() }
        bottomView.shareButton?.setOnClickListener { openShare() }
        bottomView.phoneButton?.setOnClickListener { openPhone() }
        bottomView.expandButton.setOnClickListener { expand() }

        // The page is already full screen here, and expand would do nothing anyway.
        if (activity is AdRotatorActivity) {
            bottomView.expandButton.visibility = View.GONE
        }
    }

    private fun expand() {
        if (activity !is AdRotatorActivity) {
            // activity!! throws if the fragment is no longer attached when the tap arrives.
            val intent = Intent(activity!!, AdRotatorActivity::class.java)
            intent.putExtra("adRotatorItem", adRotatorItem)
            intent.putExtra("adRotatorSettings", adRotatorItemSettings)
            activity?.startActivity(intent)
            adRotatorItem.id?.let {
                AnalyticsTracker.trackAdAction(AdAction.OPEN_FULLSCREEN, it)
            }
        }
    }

    private fun openUrl() {
        adRotatorItem.url?.let { url ->
            try {
                // If no app handles the url, startActivity throws before the tracking call, so
                // failed opens are caught here and never counted.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity?.startActivity(intent)
                adRotatorItem.id?.let {
                    AnalyticsTracker.trackAdAction(AdAction.OPEN_LINK, it)
                }
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun openShare() {
        if (adRotatorItem.shareUrl != null) {
            // Builds a plain-text share of shareUrl and shows the system chooser; nothing happens
            // when shareUrl is null.
            ShareCompat.IntentBuilder.from(activity!!)
                .setType("text/plain")
                .setText(adRotatorItem.shareUrl)
                .startChooser()
            adRotatorItem.id?.let {
                AnalyticsTracker.trackAdAction(AdAction.OPEN_SHARE, it)
            }
        }
    }

    private fun openEmail() {
        adRotatorItem.email?.let { email ->
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
            // The subject is set to an empty string.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            activity?.startActivity(Intent.createChooser(emailIntent, null))
            adRotatorItem.id?.let {
                AnalyticsTracker.trackAdAction(AdAction.OPEN_EMAIL, it)
            }
        }
    }

    private fun openMaps() {
        adRotatorItem.mapsUrl?.let { mapsUrl ->
            try {
                val mapsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl))
                activity?.startActivity(mapsIntent)
                adRotatorItem.id?.let {
                    AnalyticsTracker.trackAdAction(AdAction.OPEN_MAP, it)
                }
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun openPhone() {
        adRotatorItem.phoneNumber?.let { phoneNumber ->
            try {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                val phoneIntent = Intent(Intent.ACTION_DIAL)
                phoneIntent.data = Uri.parse("tel:$phoneNumber")
                activity?.startActivity(phoneIntent)
                adRotatorItem.id?.let {
                    AnalyticsTracker.trackAdAction(AdAction.CALL, it)
                }
            } catch (e: ActivityNotFoundException) {
            }
        }
    }
}
