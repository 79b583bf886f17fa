/*
 * Keeps one tile's article list in LiveData: fetch sets isFetching, asks the repository for that
 * tile's items, then publishes them and clears the flag.
 */
package ba.localpoint.view_model.article_stream

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.model.article.ArticleStreamItem
import ba.localpoint.model.tile.Tile
import ba.localpoint.repository.ArticleRepository

class ArticleStreamViewModel : ViewModel() {
    /**
     * Set this before calling fetch, or reading it throws.
     */
    lateinit var tile: Tile
    val items = MutableLiveData<ArrayList<ArticleStreamItem>>()
    private val repository = ArticleRepository()
    var isFetching = MutableLiveData<Boolean>()

    init {
        items.value = arrayListOf()
    }

    fun fetch() {
        this.isFetching.value = true
        repository.fetch(tile) {
            this.items.value = it
            this.isFetching.value = false
        }
    }
}
