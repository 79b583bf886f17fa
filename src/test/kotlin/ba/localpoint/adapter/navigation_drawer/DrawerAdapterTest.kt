/*
 * Tests the drawer's adapter on its own: each test puts a RecyclerView into a bare activity, lays
 * it out at 480 by 1600 pixels, taps rows and checks two things, the (title, close) pairs the
 * adapter reported into picked and the number of rows after a group expands. Every tap is followed
 * by a new layout, so rows added by an expansion get view holders before the next lookup.
 */
package ba.localpoint.adapter.navigation_drawer

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.TestApp
import ba.localpoint.model.tile.MenuItem
import ba.localpoint.model.tile.Tile
import ba.localpoint.relayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class DrawerAdapterTest {

    private val picked = mutableListOf<Pair<String, Boolean>>()

    /**
     * Every tile has the same type and a URL built from its id.
     */
    private fun tile(id: String, name: String) = Tile.init(JSONObject().put("id", id).put("name", name).put("type", "14").put("url", "category/$id"))

    private fun entry(id: String, name: String, vararg children: Tile) = MenuItem(name, tile(id, name), children.toList())

    /** The drawer's list with these entries, laid out on a screen. */
    private fun drawer(vararg entries: MenuItem): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = DrawerAdapter(entries.toList()) { tile, close -> picked.add(tile.title to close) }
        activity.setContentView(list)
        // Without an explicit layout no rows are bound, and findViewHolderForAdapterPosition
        // returns null.
        list.layout(0, 0, 480, 1600)
        return list
    }

    private fun RecyclerView.tap(position: Int) {
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        relayout()
    }

    @Test
    fun aGroupTappedBelowAnExpandedOneIsReportedAndExpanded() {
        val list = drawer(entry("10", "Sections", tile("11", "Local"), tile("12", "Sport")), entry("30", "E-paper"), entry("20", "Regions", tile("21", "North")))
        list.tap(0)
        // Sections, Local, Sport, E-paper, Regions.
        list.tap(4)
        assertEquals(listOf("Sections" to false, "Regions" to false), picked)
        // Three entries make three rows; expanding Sections adds Local and Sport (5), and
        // expanding Regions adds North (6).
        assertEquals(6, list.adapter!!.itemCount)
    }

    @Test
    fun aRowOnceBoundToAnEntryWithoutChildrenExpandsTheGroupItIsBoundToNow() {
        val list = drawer(entry("30", "E-paper"), entry("10", "Sections", tile("11", "Local")))
        // At first this holder shows E-paper, the entry without children.
        val holder = list.findViewHolderForAdapterPosition(0)!!
        // The list reuses the row for Sections, as it does when scrolling.
        list.adapter!!.bindViewHolder(holder, 1)
        holder.itemView.performClick()
        assertEquals(listOf("Sections" to false), picked)
        // Two entries plus Local, the child of Sections, make 3 rows.
        assertEquals(3, list.adapter!!.itemCount)
    }
}
