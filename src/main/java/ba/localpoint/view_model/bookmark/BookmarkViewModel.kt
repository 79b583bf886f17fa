/*
 * Keeps a PDF's bookmark list in LiveData and mirrors each change into a BookmarkRepository, which
 * is built for every call from a PDF id. pdf must be set before calling fetch, addOrDelete or
 * isBookmarked, because they force-unwrap it. Each edit copies the current list, changes the copy
 * and republishes it, and changedBookmarks notes that an edit happened.
 */
package ba.localpoint.view_model.bookmark

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.model.bookmark.Bookmark
import ba.localpoint.model.pdf.PDF
import ba.localpoint.repository.BookmarkRepository

import java.util.Date

class BookmarkViewModel : ViewModel() {
    var changedBookmarks = false
    var isFetchAll = false
    val bookmarks = MutableLiveData<List<Bookmark>>()
    val pdf = MutableLiveData<PDF>()

    init {
        bookmarks.value = listOf()
    }

    fun fetch() {
        val manager = BookmarkRepository(pdfID = this.pdf.value!!.id)
        // isFetchAll chooses fetchAll over fetch, but the repository is still built with this
        // PDF's id.
        if (isFetchAll) bookmarks.value = manager.fetchAll()
        else if (!isFetchAll) bookmarks.value = manager.fetch()
    }

    // Remove a bookmark from UI list and datastore...
    fun delete(bookmark: Bookmark) {
        // The repository id comes from the bookmark's attached pdf, or else from its pdfID. With
        // neither, only the UI list changes.
        val manager = when {
            bookmark.pdf != null -> BookmarkRepository(pdfID = bookmark.pdf!!.id)
            bookmark.pdfID != null -> BookmarkRepository(pdfID = bookmark.pdfID!!)
            else -> null
        }
        // Remove from the UI list
        changedBookmarks = true
        val currentBookmarks = bookmarks.value?.toMutableList()
        // Matched by page number and edition, as all editions' bookmarks may be listed.
        val deleteBookmark = currentBookmarks?.find { it.pageNumber == bookmark.pageNumber && it.pdfID == bookmark.pdfID }
        if (deleteBookmark != null) {
            currentBookmarks.remove(deleteBookmark)
            this.bookmarks.value = currentBookmarks
        }
        // Remove from the datastore
        manager?.delete(bookmark)
    }

    fun addOrDelete(pageNumber: Int) {
        val manager = BookmarkRepository(pdfID = this.pdf.value!!.id)
        changedBookmarks = true
        val bookmark = Bookmark(addedDate = Date(), pageNumber = pageNumber, pdfID = this.pdf.value!!.id, pdfThumbnail = this.pdf.value!!.thumbnail, pdf = this.pdf.value!!)
        if (!this.isBookmarked(pageNumber)) {
            val currentBookmarks = bookmarks.value?.toMutableList()
            if (currentBookmarks != null) {
                // New bookmarks go first, so the newest is on top.
                currentBookmarks.add(0, bookmark)
                this.bookmarks.value = currentBookmarks
            }
            // Store the bookmark
            manager.add(bookmark)
        } else { // Remove bookmark...
            val currentBookmarks = bookmarks.value?.toMutableList()
            // Matched by page number alone, unlike delete, which also compares pdfID.
            val deleteBookmark = currentBookmarks?.find { it.pageNumber == pageNumber }
            if (deleteBookmark != null) {
                currentBookmarks.remove(deleteBookmark)
                bookmarks.value = currentBookmarks
            }
            // The bookmark built above is what goes to the store, not the one found in the list.
            manager.delete(bookmark)
        }
    }

    fun isBookmarked(pageNumber: Int): Boolean {
        // This throws if bookmarks was set to null. init starts it as an empty list.
        val mBookmarks = bookmarks.value!!
        return mBookmarks.any { it.pageNumber == pageNumber }
    }
}
