/*
 * Shows an ARCore camera scene and places a flat view card over a reference picture once the
 * camera recognises it. onCreate asks for ARCore, builds a session whose image database holds one
 * picture from assets, and hands that session to the fragment's scene view. It also registers a
 * per-frame listener. That listener calls renderView, which builds the card asynchronously and
 * passes it to placeView to anchor it on the image. The activity closes the session at destroy and
 * finishes when camera permission is missing after a permission result.
 */
package ba.localpoint.view.ar

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import ba.localpoint.R
import ba.localpoint.utils.ar.CameraPermissionHelper
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomToolbar

import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedImage
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.ux.ArFragment

class ARActivity : AppCompatActivity() {

    // The scene view resumes and pauses the session; the activity closes it at destroy.
    private var session: Session? = null

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ar)
        val toolbar = findViewById<CustomToolbar>(R.id.ar_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = Strings.ar

        // Only the INSTALLED status creates a session; any other status hits the empty else
        // branch, leaving the camera scene with no session or listener.
        when (ArCoreApk.getInstance().requestInstall(this, true)) {
            ArCoreApk.InstallStatus.INSTALLED -> {
                val session = Session(this)
                this.session = session
                val augmentedImageDatabase = AugmentedImageDatabase(session)

                try {
                    // The 0.144f argument is the picture's physical width in metres. If the asset
                    // cannot be read or added, the error is only logged and the database stays
                    // empty, so no image is ever tracked.
                    val img = assets.open("ar1.png").use { BitmapFactory.decodeStream(it) }
                    val imageIndex = augmentedImageDatabase.addImage("ar1", img, 0.144f)

                    Log.d("ar", imageIndex.toString())
                } catch (e: Exception) {
                    Log.d("ar", e.toString())
                }

                val config = Config(session)
                config.augmentedImageDatabase = augmentedImageDatabase
                // The database takes effect only through this config, so it must be set on the
                // config before configure is called.
                session.configure(config)

                val arFragment = supportFragmentManager.findFragmentById(R.id.ar_fragment) as ArFragment
                val sceneView = arFragment.arSceneView
                // The scene view runs this session, resuming and pausing it with the fragment.
                sceneView.setupSession(session)
                val scene = sceneView.scene

                // Runs every frame; each tracked image gets its card once.
                val placedImages = HashSet<Int>()
                // placedImages is captured by this listener alone and lives as long as the
                // activity; HashSet.add returns false for an index already seen, which skips
                // duplicates.
                scene.addOnUpdateListener {
                    for (image in session.getAllTrackables(AugmentedImage::class.java)) {
                        if (placedImages.add(image.index)) renderView(arFragment, image)
                    }
                }
            }
            else -> {}
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun renderView(arFragment: ArFragment, image: AugmentedImage) {
        // build() completes later, so placeView runs only after the web_view layout has been
        // inflated into a renderable.
        ViewRenderable.builder()
                .setView(this, R.layout.web_view)
                .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                .build()
                .thenAccept { placeView(arFragment, it, image) }
    }

    private fun placeView(arFragment: ArFragment, viewRenderable: ViewRenderable, image: AugmentedImage) {
        val anchorNode = AnchorNode()

        // Anchoring at the image's centre pose keeps the card attached to the picture as tracking
        // refines its position.
        anchorNode.anchor = image.createAnchor(image.centerPose)

        val extentX = image.extentX
        val extentZ = image.extentZ

        // Scale the card to the detected image and lay it flat on top of it
        val scale = Vector3(0.2f / extentX, 0.11f / extentZ, 0.2f)
        // Extents are in metres, so with the 0.144 m reference, extentX near 0.144 gives an x
        // scale of about 0.2 / 0.144 ≈ 1.39. The -90 degree turn about X tips the upright view
        // into the image plane.
        val rotation = Quaternion(Vector3(1.0f, 0.0f, 0.0f), -90f)

        val infoCard = Node().apply {
            localScale = scale
            localRotation = rotation
            renderable = viewRenderable
            parent = anchorNode
        }

        // The card is parented to the anchor node, so it only appears once that node joins the
        // scene.
        arFragment.arSceneView.scene.addChild(anchorNode)
    }

    override fun onDestroy() {
        super.onDestroy()
        // session stays null when ARCore was not installed, hence the safe call.
        session?.close()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home (up) button closes the screen; other items go to the default handling.
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // The request code and grant results are ignored; the permission is re-checked directly.
        // Without it the user is told, sent to app settings if they chose not to be asked again,
        // and the activity always finishes.
        if (!CameraPermissionHelper.hasCameraPermission(this)) {
            Toast.makeText(this, "Camera permission is needed to run this application", Toast.LENGTH_LONG)
                    .show();
            if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                // Permission denied with checking "Do not ask again".
                CameraPermissionHelper.launchPermissionSettings(this);
            }
            finish();
        }
    }
}
