/*
 * Provides a default loadBanner to any implementing screen. The banner and its container stay
 * hidden until the page reports success. Then both are sized to the full screen width with a
 * 320:50 height on the UI thread and shown. On failure both stay gone.
 */
package ba.localpoint.view.custom

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

interface BannerViewPresenter {
    fun loadBanner(activity: Activity, bannerView: BannerView, bannerViewContainer: FrameLayout) {
        // Both views are hidden first, so a banner that never loads leaves no empty space.
        bannerView.visibility = View.GONE
        bannerViewContainer.visibility = View.GONE
        bannerView.load(
            didLoad = {
                activity.runOnUiThread {
                    // Banner keeps a 320x50 aspect ratio across the full screen width
                    var layoutParams = bannerView.layoutParams
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    val displayMetrics = DisplayMetrics()
                    activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                    // Integer math truncates. For example, a 1080-px-wide screen gives 1080 * 50 /
                    // 320 = 168 px (168.75 rounded down).
                    layoutParams.height = displayMetrics.widthPixels * 50 / 320
                    bannerView.layoutParams = layoutParams
                    // The container gets the same computed height, so it wraps the banner exactly.
                    layoutParams = bannerViewContainer.layoutParams
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = displayMetrics.widthPixels * 50 / 320
                    bannerViewContainer.layoutParams = layoutParams
                    bannerView.visibility = View.VISIBLE
                    bannerViewContainer.visibility = View.VISIBLE
                }
            },
            didFailToLoad = {
                bannerView.visibility = View.GONE
                bannerViewContainer.visibility = View.GONE
            }
        )
    }
}
