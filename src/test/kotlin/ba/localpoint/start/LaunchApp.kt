/*
 * Visits every activity the app starts, breadth first. A queue holds each started intent together
 * with the activity that started it. Every activity taken from it is built and set up, the main
 * looper runs for a while, the screen is saved, and a screen with the stream drawer is saved again
 * with the drawer open. Only then are the activities this one started added to the queue. The
 * screens folder and the count in the file names are shared by all the screens of a run.
 */
package ba.localpoint.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import ba.localpoint.MainActivity
import ba.localpoint.R
import ba.localpoint.TestApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app as a phone's launcher would. It starts MainActivity,
 * follows each activity the app starts, lets the main looper run while the backend stand-in's
 * answers arrive, and saves each screen shown as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    /**
     * This runs when JUnit creates the test instance, so each run starts from an empty folder.
     */
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var count = 0

    @Test
    fun launch() {
        // Taking from the front and adding at the back makes the walk breadth first.
        val pending = ArrayDeque<Pair<Activity, Intent>>()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        collect(main, pending)
        while (pending.isNotEmpty()) {
            val (from, intent) = pending.removeFirst()
            // Each queued intent must name its activity class; the !! fails on an intent without a
            // component.
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            println("${from.javaClass.simpleName} started ${activityClass.simpleName}")
            run(3000)
            save(activity, activityClass.simpleName)
            // The drawer opens and closes without animation, so it shows at once and is closed
            // again before the next activity is built.
            activity.findViewById<DrawerLayout>(R.id.stream_drawer_layout)?.let {
                it.openDrawer(Gravity.START, false)
                run(1000)
                save(activity, activityClass.simpleName + "-drawer")
                it.closeDrawer(Gravity.START, false)
            }
            collect(activity, pending)
        }
    }

    /** Queues the activities this one has started, in the order it started them. */
    private fun collect(activity: Activity, pending: ArrayDeque<Pair<Activity, Intent>>) {
        // nextStartedActivity gives null once nothing is left, which ends the sequence; the list
        // is reversed so the activities queue in the order they were started.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        started.reversed().forEach { pending.addLast(activity to it) }
    }

    /**
     * Idling once is not enough: answers made on other threads reach the looper only later, so it
     * keeps idling every 20 ms until the time is up.
     */
    private fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // count is raised before formatting, so the first file is 01-MainActivity.png; with two
        // digits the names sort in the order the screens were saved.
        val file = File(screens, "%02d-%s.png".format(++count, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved screen ${file.path}")
    }
}
