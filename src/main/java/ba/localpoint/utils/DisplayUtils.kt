/*
 * Screen helpers. The conversions use the display density of the device (Resources.getSystem()),
 * so they need no context, and round to the nearest whole pixel or dp.
 */
package ba.localpoint.utils

import android.content.Context
import android.content.res.Resources

/**
 * Converts a length in dp to pixels.
 */
fun dpToPixels(dp: Int): Int {
    val density = Resources.getSystem().displayMetrics.density
    return Math.round(dp * density)
}

/**
 * Converts a length in pixels to dp.
 */
fun pixelToDp(pixels: Int): Int {
    val density = Resources.getSystem().displayMetrics.density
    return Math.round(pixels / density)
}

/**
 * True on a device whose smallest screen side is at least 600dp, the usual tablet threshold.
 */
fun isTablet(context: Context): Boolean {
    return context.resources.configuration.smallestScreenWidthDp >= 600
}
