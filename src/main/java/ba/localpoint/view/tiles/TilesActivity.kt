/*
 * Shows a drag-and-drop list of tiles that the user can add, remove and reorder, with
 * TilesViewModel holding the tile list and the editing state. onCreate sets up the toolbar and
 * builds the list through setupList. It then observes two LiveData values: the editing flag is
 * pushed into the adapter and the menu is rebuilt, and each new tile list replaces the adapter's
 * items. Drag, drop and click events go back to the view model, and fetchAll is called only after
 * the observers are registered.
 */
package ba.localpoint.view.tiles

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import ba.localpoint.R
import ba.localpoint.adapter.tile.TilesAdapter
import ba.localpoint.model.tile.Tile
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.view_model.tiles.TilesViewModel
import com.woxthebox.draglistview.DragListView

class TilesActivity : AppCompatActivity() {

    lateinit var viewModel: TilesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tiles)
        setSupportActionBar(findViewById(R.id.tiles_toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = ""
        }

        viewModel = ViewModelProviders.of(this)[TilesViewModel::class.java]

        // The observers reach the adapter through a safe `as?` cast, so they do nothing if the
        // adapter has not been set on the list.
        setupList()

        viewModel.isEditing.observe(this, object : Observer<Boolean> {
            override fun onChanged(isEditing: Boolean) {
                (findViewById<DragListView>(R.id.tiles_list).adapter as? TilesAdapter)?.isEditing =
                    isEditing
                (findViewById<DragListView>(R.id.tiles_list).adapter as? TilesAdapter)?.notifyDataSetChanged()
                invalidateOptionsMenu()
            }
        })

        viewModel.tiles.observe(this, object : Observer<List<Tile>> {
            override fun onChanged(list: List<Tile>) {
                (findViewById<DragListView>(R.id.tiles_list).adapter as? TilesAdapter)?.itemList =
                    list
                // The progress bar is hidden only when at least one tile arrives, so an empty
                // result leaves the spinner showing.
                if (list.isNotEmpty()) {
                    findViewById<ProgressBar>(R.id.tiles_loading).visibility = View.GONE
                }
            }
        })

        viewModel.fetchAll()

        AnalyticsTracker.trackScreenView(javaClass.simpleName, HashMap())
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Up navigation reports RESULT_OK to the caller before closing, and every item
                // still falls through to the superclass handler.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupList() {
        findViewById<DragListView>(R.id.tiles_list).setDragListListener(object : DragListView.DragListListener {
            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                // Both positions are list indices, and reordering is left to the view model.
                viewModel.reorderTile(fromPosition, toPosition)
            }

            override fun onItemDragStarted(position: Int) {
            }

            override fun onItemDragging(itemPosition: Int, x: Float, y: Float) {
            }
        })
        findViewById<DragListView>(R.id.tiles_list)
            .setDragListCallback(object : DragListView.DragListCallback {
                // A drop index is looked up in the view model's current list, so that list must
                // line up with the adapter's positions. Only added tiles accept a drop, and
                // nothing is droppable before a list exists.
                override fun canDropItemAtPosition(dropPosition: Int): Boolean {
                    val tiles = viewModel.tiles.value
                    if (tiles != null) {
                        return tiles[dropPosition].isAdded
                    }
                    return false
                }

                // The same rule applies to dragging: tiles that are not added stay fixed in place.
                override fun canDragItemAtPosition(dragPosition: Int): Boolean {
                    val tiles = viewModel.tiles.value
                    if (tiles != null) {
                        return tiles[dragPosition].isAdded
                    }
                    return false
                }
            })
        findViewById<DragListView>(R.id.tiles_list).setLayoutManager(LinearLayoutManager(this))
        val adapter = TilesAdapter()
        // A click toggles a tile's membership: added tiles are removed and all other tiles are
        // added.
        adapter.onClick = { tile: Tile ->
            if (tile.isAdded) {
                viewModel.remove(tile)
            } else {
                viewModel.add(tile)
            }
        }
        findViewById<DragListView>(R.id.tiles_list).setAdapter(adapter, true)
    }
}
