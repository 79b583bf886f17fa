/*
 * Shows one web page in a WebView and sends some links out to other apps. The URL is set through
 * newInstance, kept in the saved state bundle, and loaded in onActivityCreated with a header
 * carrying the user id. A WebViewClient hides the progress bar when a page finishes. It sends
 * mailto: links to an email chooser and tel: links to the dialer, asking for CALL_PHONE first when
 * it is missing, in which case the number waits in phoneUri until onRequestPermissionsResult dials
 * it. A WebChromeClient lays fullscreen video over the activity's decor view and restores the
 * saved UI state afterwards, and the host calls handleBack so back presses walk the page history.
 */
package ba.localpoint.view.web

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import ba.localpoint.R
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config

class WebViewFragment : Fragment() {
    /**
     * Holds a tel: link while the CALL_PHONE request is pending; onRequestPermissionsResult reads
     * it but does not clear it, so it keeps the last number afterwards.
     */
    var phoneUri: Uri? = null
    /**
     * Must be set by newInstance or restored from the "url" key before onActivityCreated reads it,
     * since reading an unset lateinit property throws.
     */
    lateinit var url: String

    companion object {
        /**
         * Sets url on the instance itself rather than in arguments; retainInstance keeps this
         * object across configuration changes, and onSaveInstanceState covers recreation.
         */
        fun newInstance(url: String) = WebViewFragment().apply {
            this.url = url
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment object across configuration changes, so url and phoneUri stay set.
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            // A saved "url" replaces the current value; a missing key leaves url as newInstance
            // set it.
            savedInstanceState.getString("url")?.let { url = it }
        }
        requireView().findViewById<ProgressBar>(R.id.web_view_progressBar).visibility = View.VISIBLE
        // On Lollipop and newer the tint list is set directly; older versions wrap the
        // indeterminate drawable so DrawableCompat can tint it, then put the wrapped drawable
        // back. Config.UI.tintColor must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            requireView().findViewById<ProgressBar>(R.id.web_view_progressBar).indeterminateTintList = ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
        else {
            val wrappedDrawable = DrawableCompat.wrap(requireView().findViewById<ProgressBar>(R.id.web_view_progressBar).indeterminateDrawable)
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(Config.UI.tintColor))
            requireView().findViewById<ProgressBar>(R.id.web_view_progressBar).indeterminateDrawable = wrappedDrawable
        }
        requireView().findViewById<WebView>(R.id.web_view).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Safe calls: this callback can run after the fragment's view is gone.
                    this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.web_view_progressBar)?.visibility = ProgressBar.GONE
                }
                // This overload receives a WebResourceRequest on API 21 and up; the string
                // overload below applies the same rules on older versions. Returning true stops
                // the WebView from loading the link itself, while any other scheme returns false
                // and loads in place.
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    request?.let {

                        val uri = it.url.toString()

                        if (uri.startsWith("mailto:")) {
                            val mailTo = MailTo.parse(uri)
                            val intent = newEmailIntent(mailTo.to, mailTo.subject, mailTo.body)
                            activity?.startActivity(Intent.createChooser(intent, null))
                            view?.reload()

                            return true
                        } else if (uri.startsWith("tel:")) {
                            // Without CALL_PHONE the number is stored and the permission
                            // requested, and the dialer opens later from
                            // onRequestPermissionsResult. Either way true is returned, so the
                            // WebView never loads a tel: link itself.
                            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                phoneUri = Uri.parse(uri)
                                requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 123)
                            } else {
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(uri))
                                activity?.startActivity(intent)
                                view?.reload()
                            }
                            return true
                        }
                    }
                    return false
                }

                // Handles a plain string URL the same way as the request overload; a null string
                // falls through to false.
                override fun shouldOverrideUrlLoading(view: WebView?, uri: String?): Boolean {
                    if (uri != null) {

                        if (uri.startsWith("mailto:")) {
                            val mailTo = MailTo.parse(uri)
                            val intent = newEmailIntent(mailTo.to, mailTo.subject, mailTo.body)
                            activity?.startActivity(Intent.createChooser(intent, null))
                            view?.reload()

                            return true
                        } else if (uri.startsWith("tel:")) {
                            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                phoneUri = Uri.parse(uri)
                                requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 123)
                            } else {
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(uri))
                                activity?.startActivity(intent)
                                view?.reload()
                            }
                            return true
                        }
                    }
                    return false
                }
            }
        }
        requireView().findViewById<WebView>(R.id.web_view).webChromeClient = object : WebChromeClient() {

            // A non-null mCustomView marks fullscreen as active; the other fields hold what
            // onHideCustomView needs to restore.
            private var mCustomView: View? = null
            private var mCustomViewCallback: CustomViewCallback? = null
            protected var mFullscreenContainer: FrameLayout? = null
            private var mOriginalOrientation: Int = 0
            private var mOriginalSystemUiVisibility: Int = 0

            override fun getDefaultVideoPoster(): Bitmap? {
                // A poster bitmap is supplied only while a custom view is showing; otherwise null
                // is returned.
                return if (mCustomView == null)
                    null
                else
                    BitmapFactory.decodeResource(requireActivity().applicationContext
                            .resources, R.drawable.loading)
            }

            // Undoes onShowCustomView: removes the view, restores the system UI flags and
            // orientation saved there, then tells the WebView the view is hidden. It expects
            // onShowCustomView to have run first, since the callback is dereferenced with !!.
            override fun onHideCustomView() {
                (requireActivity().window.decorView as FrameLayout).removeView(mCustomView)
                mCustomView = null
                requireActivity().window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
                requireActivity().requestedOrientation = mOriginalOrientation
                mCustomViewCallback!!.onCustomViewHidden()
                mCustomViewCallback = null
            }

            // Shows the fullscreen video view on top of the decor view, remembering the UI state to restore later.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second show request while one is active hides the current view and does not
                // show the new one.
                if (this.mCustomView != null) {
                    onHideCustomView()
                    return
                }
                this.mCustomView = view
                this.mOriginalSystemUiVisibility = requireActivity().window.decorView.systemUiVisibility
                this.mOriginalOrientation = requireActivity().requestedOrientation
                this.mCustomViewCallback = callback
                (requireActivity().window.decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Replaces the system UI flags with a fixed value; the flags saved above are put
                // back on hide.
                requireActivity().window.decorView.systemUiVisibility = 3846
            }
        }

        // DOM storage, zoom controls and JavaScript are enabled before loadUrl, so the first page
        // load already uses them.
        requireView().findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.web_view).settings.builtInZoomControls = true
        requireView().findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        // The user id is sent as the "lp-user" header with this loadUrl call.
        val extraHeaders = mapOf("lp-user" to User.id)
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(url, extraHeaders)

        // Records a screen view with the page URL as a parameter.
        AnalyticsTracker.trackScreenView(javaClass.simpleName, hashMapOf("url" to url))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under the same "url" key that onActivityCreated reads back.
        outState.putString("url", url)
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Decides by checking the permission again rather than reading grantResults, and dials
        // only when it is granted and a number is held.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && phoneUri != null) {
            val intent = Intent(Intent.ACTION_DIAL, phoneUri)
            activity?.startActivity(intent)
        }
    }

    /**
     * Returns true when the WebView had history and went back one page, so the host should treat
     * the back press as handled. It returns false when there is nothing to go back to.
     */
    fun handleBack(): Boolean {
        var canGoBack = false
        if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
            requireView().findViewById<WebView>(R.id.web_view).goBack()
            canGoBack = true
        }
        return canGoBack
    }

    /**
     * Each non-null part becomes an extra, and EXTRA_EMAIL takes an array, so the single address
     * is wrapped. The bare mailto: data limits ACTION_SENDTO to email apps.
     */
    private fun newEmailIntent(address: String?, subject: String?, body: String?): Intent {
        val intent = Intent(Intent.ACTION_SENDTO)
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body)
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (address != null) intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.data = Uri.parse("mailto:")

        return intent
    }
}
