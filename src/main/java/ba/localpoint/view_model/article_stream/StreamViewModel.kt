/*
 * Holds navigation state for the stream screen and builds the drawer menu. fetchDrawerItems takes
 * tiles from the repository, wraps each one as a MenuItem with its title, the tile itself and its
 * submenu tiles, then publishes the list in drawerMenuItems.
 */
package ba.localpoint.view_model.article_stream

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.model.tile.MenuItem
import ba.localpoint.model.tile.Tile
import ba.localpoint.repository.TileRepository

class StreamViewModel : ViewModel() {
    var isDefaultFragmentSetup = false
    var currentTile: Tile = Tile.getTopNews()
    var showSubscriptionScreen = true

    private val drawerItemStore = TileRepository()
    val drawerMenuItems = MutableLiveData<List<MenuItem>>()

    init {
        // Starts as an empty list, so observers get a list before the first fetch finishes.
        drawerMenuItems.value = listOf()
    }

    fun fetchDrawerItems() {
        this.drawerItemStore.fetch {
            val items = arrayListOf<MenuItem>()
            it.forEach { item ->
                items.add(
                    MenuItem(
                        title = item.title,
                        tile = item,
                        tiles = item.submenuTiles
                    )
                )
            }
            this.drawerMenuItems.value = items
        }
    }
}
