/*
 * Stand-in for Trinea's AutoScrollViewPager (cn.trinea.android.view:android-auto-scroll-view-pager),
 * whose only release is built on the old support library and is not served here: an androidx
 * ViewPager that moves on to the next page by itself every `interval` milliseconds, wrapping from
 * the last page to the first, and that holds still while a finger is on it.
 * Offers what the app calls: the two view constructors, interval, startAutoScroll() and
 * stopAutoScroll(); adapter and currentItem are ViewPager's own.
 */
package cn.trinea.android.view.autoscrollviewpager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class AutoScrollViewPager @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /** Milliseconds between two automatic page moves. */
    var interval: Long = 1500

    private val scrollHandler = Handler(Looper.getMainLooper())
    private var isAutoScroll = false
    private var pausedByTouch = false

    private val scrollStep = Runnable {
        scrollOnce()
        scheduleNext()
    }

    /** Starts moving on by one page every [interval] milliseconds. */
    fun startAutoScroll() {
        isAutoScroll = true
        scheduleNext()
    }

    /** Stops the automatic page moves. */
    fun stopAutoScroll() {
        isAutoScroll = false
        scrollHandler.removeCallbacks(scrollStep)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (isAutoScroll) {
                pausedByTouch = true
                stopAutoScroll()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pausedByTouch) {
                pausedByTouch = false
                startAutoScroll()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun scheduleNext() {
        scrollHandler.removeCallbacks(scrollStep)
        if (isAutoScroll) scrollHandler.postDelayed(scrollStep, interval)
    }

    private fun scrollOnce() {
        val count = adapter?.count ?: return
        if (count <= 1) return
        val next = currentItem + 1
        if (next >= count) setCurrentItem(0, false) else setCurrentItem(next, true)
    }
}
