/*
 * Sends every click on its view to openInBrowser on the given banner.
 */
package ba.localpoint.view.custom

import android.view.View

class BannerViewClickListener(private val bannerView: BannerView) : View.OnClickListener {
    override fun onClick(view: View) {
        bannerView.openInBrowser()
    }
}
