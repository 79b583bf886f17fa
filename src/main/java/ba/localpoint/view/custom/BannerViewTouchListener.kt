/*
 * Calls openInBrowser for every touch event it receives and returns true, which consumes the
 * event.
 */
package ba.localpoint.view.custom

import android.view.MotionEvent
import android.view.View

class BannerViewTouchListener(private val bannerView: BannerView) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        bannerView.openInBrowser()
        return true
    }
}
