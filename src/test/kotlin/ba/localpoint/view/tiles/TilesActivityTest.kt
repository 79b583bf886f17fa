/*
 * Checks under Robolectric that the tiles screen, reached from the Preferences tile, works end to
 * end. Tiles tapped there are checked and listed first. They can be reordered by dragging and
 * removed by a second tap, and the stream's drawer then lists them in that order. Private
 * extension helpers read the DragListView adapter's items as Tile titles and find a row by its
 * title. Another helper imitates a finger drag with synthetic MotionEvents while moving the paused
 * main looper forward.
 */
package ba.localpoint.view.tiles

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.drawerTitles
import ba.localpoint.idleUntil
import ba.localpoint.model.tile.Tile
import ba.localpoint.openTile
import ba.localpoint.row
import ba.localpoint.startStream
import ba.localpoint.texts
import ba.localpoint.view.settings.Settings2Activity
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class TilesActivityTest {

    /**
     * Every adapter item is cast to Tile, so an item of any other type makes this throw
     * ClassCastException.
     */
    private fun TilesActivity.titles() = list().adapter.itemList.map { (it as Tile).title }
    private fun TilesActivity.list() = findViewById<DragListView>(R.id.tiles_list)
    /**
     * The !! makes a title that has no row fail the test with a NullPointerException instead of
     * giving null.
     */
    private fun TilesActivity.row(title: String): View = list().recyclerView.row(title)!!
    /**
     * A tile counts as checked only when its checkmark is VISIBLE, so INVISIBLE and GONE both read
     * as unchecked.
     */
    private fun TilesActivity.checked(title: String) = row(title).findViewById<View>(R.id.tile_checkmark).visibility == View.VISIBLE

    /** Drags the row by its handle to the place of another, as a finger does. */
    private fun TilesActivity.drag(title: String, onto: String) {
        val from = row(title)
        // The drag starts at the vertical centre of the dragged row and ends 4 pixels below the
        // top of the target row. For example, a row at top 200 with height 100 gives y0 = 250.
        val y0 = from.top + from.height / 2f
        val y1 = row(onto).top + 4f
        val t = SystemClock.uptimeMillis()
        // The down event comes before the long click on the handle, and all events share t as
        // their down time.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, y0, 0))
        from.findViewById<View>(R.id.tile_reorder).performLongClick()
        // Two moves, one halfway and one onto the target, are followed by an up. For i = 0, 1, 2
        // the event times are t+100, t+200 and t+300, and the looper advances 100 ms after each.
        listOf(MotionEvent.ACTION_MOVE to (y0 + y1) / 2, MotionEvent.ACTION_MOVE to y1, MotionEvent.ACTION_UP to y1).forEachIndexed { i, (action, y) ->
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + 100L * (i + 1), action, 10f, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Two more seconds of looper time let work posted after the drop run before the caller
        // reads the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun addingRemovingAndReorderingTilesShowsInTheDrawer() {
        val stream = startStream()
        // Opens Preferences, clicks the parent of its textView, and builds the TilesActivity from
        // the intent that this click started.
        val tiles = stream.openTile("Preferences", Settings2Activity::class.java).let { settings ->
            (settings.findViewById<View>(R.id.textView).parent as View).performClick()
            Robolectric.buildActivity(TilesActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        }
        // Waits until all 12 tiles are listed. Only then must the loading view be GONE.
        idleUntil { tiles.titles().size == 12 }
        assertEquals(View.GONE, tiles.findViewById<View>(R.id.tiles_loading).visibility)

        // Each tap adds a tile, and they are added in the order of this list.
        listOf("Write to us", "Headlines", "Local").forEach { tiles.row(it).performClick(); idleUntil { true } }
        // The added tiles come first, checked, in the order added.
        assertEquals(listOf("Write to us", "Headlines", "Local", "Sections"), tiles.titles().take(4))
        // Sections is not one of the added tiles, so it follows them unchecked.
        assertEquals(listOf(true, false), listOf(tiles.checked("Local"), tiles.checked("Sections")))

        // The drag moves Local above Write to us. Tapping Write to us a second time then unchecks
        // it.
        tiles.drag("Local", onto = "Write to us")
        assertEquals(listOf("Local", "Write to us", "Headlines"), tiles.titles().take(3))
        tiles.row("Write to us").performClick()
        assertEquals(false, tiles.checked("Write to us"))

        // Back on the stream, its drawer lists the added tiles in their order.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(stream)
        // The stream is restarted as if returning to it, and the test waits until its drawer has
        // picked up the new tiles.
        idleUntil { "Local" in stream.drawerTitles() }
        val drawer = stream.drawerTitles()
        // Write to us was removed, so only Local and Headlines remain of the three, in their
        // dragged order.
        assertEquals(listOf("Local", "Headlines"), drawer.filter { it in listOf("Local", "Headlines", "Write to us") })
        // The slice from AR to Support shows that the added tiles sit directly between those two
        // entries.
        assertEquals(listOf("AR", "Local", "Headlines", "Support"), drawer.subList(drawer.indexOf("AR"), drawer.indexOf("Support") + 1))
    }
}
