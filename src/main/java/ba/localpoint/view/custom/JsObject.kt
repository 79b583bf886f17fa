/*
 * Bridges page JavaScript to Kotlin: a non-blank value sent from the page runs the banner
 * callback.
 */
package ba.localpoint.view.custom

import android.webkit.JavascriptInterface

class JsObject {

    var loadBannerView: (() -> Unit)? = null

    @JavascriptInterface //must add annotation
    fun returnValue(value: String) {
        if (value.isNotBlank()) {
            loadBannerView?.invoke()
        }
    }
}
