package ba.localpoint.view_model.article_stream

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.App
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.tile.Tile
import ba.localpoint.repository.PDFRepository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PDFStreamViewModel : ViewModel() {
    lateinit var tile: Tile
    val pdfs = MutableLiveData<ArrayList<PDF>>()
    /**
     * Null when the tile has no url, in which case fetch() does nothing at all.
     */
    val repository: PDFRepository? by lazy {
        tile.url?.let { PDFRepository(it) }
    }

    init {
        pdfs.value = arrayListOf()
    }

    fun fetch() {
        this.repository?.fetch {
            // An empty result falls back to the list cached for this tile id; with no cache, the
            // list stays empty.
            if (it.isEmpty()) { // Nothing fetched, fall back to the cached PDFs
                val shared = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
                val json = shared.getString("cached_pdfs_${this.tile.id}", null)
                val type = object : TypeToken<ArrayList<PDF>>() {}.type
                this.pdfs.value = Gson().fromJson(json, type) ?: arrayListOf()
            } else { // Cache the fetched PDFs
                val shared = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
                val prefsEdit = shared.edit()
                val gson = Gson()
                // The fetched list replaces the cached one, so the cache holds the latest list.
                prefsEdit.putString("cached_pdfs_${this.tile.id}", gson.toJson(it))
                // commit() writes synchronously on the calling thread.
                prefsEdit.commit()
                this.pdfs.value = it
            }
        }
    }
}
