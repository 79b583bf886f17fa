/*
 * Checks under Robolectric how the stream's web view handles link tiles. The Contact tile's page
 * loads with a spinner until onPageFinished, ordinary links stay in the view, and back goes back
 * in the page history first. A mailto link opens an e-mail chooser, and a tel link asks for
 * CALL_PHONE and then opens the dialer. The WebViewClient is called directly through the
 * ShadowWebView, and click builds the request that a tapped link would give.
 */
package ba.localpoint.view.web

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.pickTile
import ba.localpoint.startStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class WebViewFragmentTest {

    /**
     * Describes a main-frame GET made by a user gesture, with no redirect and no headers, which is
     * how a tapped link reaches shouldOverrideUrlLoading.
     */
    private fun click(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test
    fun aLinkTileLoadsItsPageWithTheSpinnerUntilLoaded() {
        val stream = startStream()
        stream.pickTile("Contact")
        val web = stream.findViewById<WebView>(R.id.web_view)
        // The shadow only records the URL it was asked to load, so onPageFinished has to be called
        // by hand below.
        assertEquals("http://127.0.0.1:8089/pages/contact.html", shadowOf(web).lastLoadedUrl)
        val spinner = stream.findViewById<View>(R.id.web_view_progressBar)
        assertEquals(View.VISIBLE, spinner.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, spinner.visibility)
        // Other links stay in the view.
        assertEquals(false, shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, click("http://127.0.0.1:8089/pages/terms.html")))
        // Back goes back in the page's history first.
        shadowOf(web).setCanGoBack(true)
        // With setCanGoBack(true), back must call goBack exactly once and leave the activity
        // running.
        stream.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(stream.isFinishing)
        // A page that finishes loading after the user has gone to another tile is let be.
        stream.pickTile("E-paper")
        // Calling onPageFinished after switching to E-paper must not throw, which is all this step
        // checks, since no assertion follows.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun mailtoLinksOpenAnEmailAppAndTelLinksTheDialerOnceAllowed() {
        val stream = startStream()
        stream.pickTile("Contact")
        val web = stream.findViewById<WebView>(R.id.web_view)
        val client = shadowOf(web).webViewClient

        // true means the client handled the link itself instead of loading it in the view.
        assertTrue(client.shouldOverrideUrlLoading(web, click("mailto:news@example.com")))
        val chooser = shadowOf(stream).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SENDTO intent in EXTRA_INTENT, and the address from the mailto
        // link arrives in EXTRA_EMAIL as a one-element array.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertArrayEquals(arrayOf("news@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))

        assertTrue(client.shouldOverrideUrlLoading(web, click("tel:+38761000000")))
        // The first tel link starts no dialer yet and only requests CALL_PHONE.
        val asked = shadowOf(stream).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions)
        // Cleared so that the next read sees only activities started by the permission result.
        shadowOf(stream).clearNextStartedActivities()
        shadowOf(stream.application).grantPermissions(Manifest.permission.CALL_PHONE)
        // 0 is PackageManager.PERMISSION_GRANTED. The permission is also granted on the
        // application shadow, so a later permission check passes.
        stream.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val dial = shadowOf(stream).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dialer gets the tel URI exactly as it was written in the link.
        assertEquals("tel:+38761000000", dial.dataString)
        // Exactly one activity is started for the pending number.
        assertNull(shadowOf(stream).nextStartedActivity)

        // Once allowed, a tel link starts the dialer once, straight away.
        assertTrue(client.shouldOverrideUrlLoading(web, click("tel:+38761000000")))
        // With the permission held, no request is made and the dialer starts straight away. The
        // null on the next line shows that only one dialer was started.
        assertEquals(Intent.ACTION_DIAL, shadowOf(stream).nextStartedActivity.action)
        assertNull(shadowOf(stream).nextStartedActivity)
    }
}
