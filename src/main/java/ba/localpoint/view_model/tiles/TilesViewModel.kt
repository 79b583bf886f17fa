/*
 * Exposes the tile list and an edit-mode flag as LiveData and passes tile changes to a repository
 * it owns. Reorder and remove change only the repository, so observers see them only after the
 * next fetch or add.
 */
package ba.localpoint.view_model.tiles

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ba.localpoint.model.tile.Tile
import ba.localpoint.repository.TileRepository

class TilesViewModel : ViewModel() {

    private val tileRepository = TileRepository()
    var isEditing = MutableLiveData<Boolean>().apply { value = true } //start with edit mode turned on
    val tiles = MutableLiveData<List<Tile>>().apply { value = listOf() }

    fun fetchAll() {
        tileRepository.fetchAll { tiles.value = it }
    }

    fun add(tile: Tile) {
        // A tile already marked as added is ignored, so adding it again makes no repository call
        // and posts no list update.
        if (!tile.isAdded) {
            tileRepository.addTile(tile)
            tiles.value = tileRepository.bringAddedTilesToFront()
        }
    }

    fun reorderTile(fromPosition: Int, toPosition: Int) {
        tileRepository.reorderTile(fromPosition, toPosition)
    }

    fun remove(tile: Tile) {
        tileRepository.removeTile(tile)
    }
}
