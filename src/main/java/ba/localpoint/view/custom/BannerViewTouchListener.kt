/*
 * Calls openInBrowser once a tap ends, and returns true for every touch event, which consumes
 * the event.
 */
package ba.localpoint.view.custom

import android.view.MotionEvent
import android.view.View

class BannerViewTouchListener(private val bannerView: BannerView) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) bannerView.openInBrowser()
        return true
    }
}
