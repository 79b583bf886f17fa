/*
 * Tests the AR screen reached from the last tile of the stream's drawer. openArTile builds
 * StreamActivity, waits for the drawer to fill and for its AR entry to be bound, clicks the entry
 * or its clickable parent, and returns the Intent that started. With the camera permission, the
 * scene must end up with exactly one anchored card. Without it, the activity must show a toast,
 * open the app's settings page and finish.
 */
package ba.localpoint.view.ar

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.view.article_stream.StreamActivity
import ba.localpoint.view.article_stream.viewWithText
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.ux.ArFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ARActivityTest {

    /** Opens the AR tile from the stream's drawer; returns the Intent it starts. */
    private fun openArTile(): android.content.Intent {
        val stream = Robolectric.buildActivity(StreamActivity::class.java).setup().get()
        val drawer = stream.findViewById<RecyclerView>(R.id.stream_drawer_list)
        // The drawer list has to be filled before its last row can be scrolled to.
        idleUntil(30000) { (drawer.adapter?.itemCount ?: 0) > 7 }
        drawer.scrollToPosition(drawer.adapter!!.itemCount - 1)
        // Each poll gives 20 ms of looper time, so the scrolled-to row gets bound and its "AR"
        // label appears.
        idleUntil(30000) { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); viewWithText(stream.window.decorView, "AR") != null }
        // The label may sit inside the row that owns the click listener, so that parent is clicked
        // when it has one.
        viewWithText(stream.window.decorView, "AR")!!.let { (it.parent as? View)?.takeIf { p -> p.hasOnClickListeners() } ?: it }.performClick()
        return shadowOf(stream).nextStartedActivity
    }

    @Test
    fun theCameraSeesThePrintedImageAndTheCardIsLaidOnIt() {
        // The permission is granted before the activity starts, so no request result is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val intent = openArTile()
        assertEquals(ARActivity::class.java.name, intent.component!!.className)
        val ar = Robolectric.buildActivity(ARActivity::class.java, intent).setup().get()
        val scene = (ar.supportFragmentManager.findFragmentById(R.id.ar_fragment) as ArFragment).arSceneView.scene
        // Waits until the scene holds any child node.
        idleUntil(30000) { scene.children.isNotEmpty() }
        // Several frames later the seen image still has its one card.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        // single() fails if a later frame added a second anchor for the same image.
        val anchor = scene.children.single() as AnchorNode
        assertTrue(anchor.anchor != null)
        val card = anchor.children.single()
        assertEquals(R.id.web_view, (card.renderable as ViewRenderable).view.id)
        // The card must be scaled up beyond 1 on x.
        assertTrue(card.localScale.x > 1f)
    }

    @Test
    fun withoutTheCameraPermissionItTellsAndCloses() {
        // Denied up front; the result callback is then called by hand with the same denial.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val ar = Robolectric.buildActivity(ARActivity::class.java, openArTile()).setup().get()
        ar.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is needed to run this application", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ar).nextStartedActivity.action)
        // After sending the user to settings, the activity must be finishing.
        assertTrue(ar.isFinishing)
    }
}
