/*
 * Shows a configured banner page in a WebView and reports the outcome through caller-supplied
 * callbacks. When the page finishes loading, a javascript: URL passes the body markup to an
 * injected JS object, and that object's callback fires didLoad. A resource error fires
 * didFailToLoad instead. Link navigations are sent to an external ACTION_VIEW activity rather than
 * loaded in the view.
 */
package ba.localpoint.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import ba.localpoint.App
import ba.localpoint.utils.config.Config

@SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
class BannerView(context: Context, val attributeSet: AttributeSet) : WebView(context, attributeSet) {

    private var didLoad: ((BannerView) -> Unit)? = null
    private var didFailToLoad: ((BannerView) -> Unit)? = null
    private val jsInterface = JsObject()

    fun load(didLoad: (BannerView) -> Unit, didFailToLoad: (BannerView) -> Unit) {
        this.didLoad = didLoad
        this.didFailToLoad = didFailToLoad
        // If banners are disabled, nothing loads and neither callback ever fires, so callers keep
        // whatever visibility they set beforehand.
        if (Config.banner.enabled) {
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true
            jsInterface.loadBannerView = {
                didLoad(this)
            }
            // The name "injectedObject" must match the identifier used in the javascript: URL in
            // onPageFinished.
            addJavascriptInterface(jsInterface, "injectedObject")
            webViewClient = object: WebViewClient() {

                // Hands the loaded body markup to the injected JS object, which reports the banner as loaded
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    view?.loadUrl("javascript: injectedObject.returnValue(document.getElementsByTagName('body')[0].innerHTML)")
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Only the page itself failing calls didFailToLoad; a failed image or other
                    // resource leaves the banner shown.
                    if (request?.isForMainFrame != false) didFailToLoad(this@BannerView)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Without this check the intent keeps no data on API levels below 21.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent.data =
                        Uri.parse(request?.url.toString())
                    // The activity is started from the application context, which is not an
                    // Activity, so Android requires the new-task flag.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    App.context.startActivity(intent)
                    return true
                }

                // The older string overload, used by WebView versions that do not call the
                // request-based one. A null URL is parsed as an empty string.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url ?: "")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    App.context.startActivity(intent)
                    return true
                }
            }
            loadUrl(Config.banner.url)
        }
    }

    /**
     * Opens the configured banner URL rather than any link inside the page. Used by the click and
     * touch listeners.
     */
    internal fun openInBrowser() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(Config.banner.url)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        App.context.startActivity(intent)
    }
}
