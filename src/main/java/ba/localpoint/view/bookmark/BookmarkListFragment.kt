/*
 * Shows the bookmarks of a PDF in a RecyclerView and forwards taps and removals to callbacks
 * supplied by the host. The host must build it through newInstance, which sets the PDF, the fetch
 * mode and both callbacks before the fragment is attached. On activity creation the fragment gets
 * its view model, hands it the PDF and fetch mode, builds the adapter, observes the bookmark list
 * and starts a fetch. Each emission of that list replaces the adapter's data and switches between
 * the list and an empty-state label.
 */
package ba.localpoint.view.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.adapter.bookmark.BookmarkListAdapter
import ba.localpoint.model.bookmark.Bookmark
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomTextView
import ba.localpoint.view_model.bookmark.BookmarkViewModel

class BookmarkListFragment : Fragment() {

    lateinit var viewModel: BookmarkViewModel

    lateinit var adapter: BookmarkListAdapter

    lateinit var onClick: (bookmark: Bookmark, isChanged: Boolean) -> Unit

    lateinit var pdf: PDF

    var isFetchAll: Boolean = false

    lateinit var onRemoveBookmark: (bookmark: Bookmark) -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the PDF and callbacks set by
        // newInstance stay in place.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmark_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(BookmarkViewModel::class.java)
        // The PDF is set before setupList and fetch, which both read view-model state.
        viewModel.pdf.value = pdf
        setupList()
        viewModel.apply {
            // Copied before fetch so the view model's fetch sees the chosen mode.
            this.isFetchAll = this@BookmarkListFragment.isFetchAll
            bookmarks.observe(viewLifecycleOwner, Observer {
                refreshList()
            })
            fetch()
        }
    }

    fun fetch() {
        viewModel.fetch()
    }

    private fun refreshList() {
        // The cast needs the view model's bookmark list to be non-null.
        val bookmarks = viewModel.bookmarks.value as List<Bookmark>
        adapter.bookmarks = bookmarks
        adapter.notifyDataSetChanged()
        val currentBookmarks = viewModel.bookmarks.value
        if (currentBookmarks != null) {
            // An empty list hides the RecyclerView and shows the no_bookmarks label instead.
            requireView().findViewById<RecyclerView>(R.id.bookmarks_list).visibility = if (currentBookmarks.isEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.no_bookmarks).text = Strings.noBookmarks
            requireView().findViewById<CustomTextView>(R.id.no_bookmarks).visibility = if (currentBookmarks.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun setupList() {
        val manager = LinearLayoutManager(requireContext())
        // The cast needs an initial non-null list. A tap passes the bookmark together with the
        // view model's changedBookmarks flag.
        adapter = BookmarkListAdapter(viewModel.bookmarks.value as List<Bookmark>, pdf, isFetchAll, { viewModel.run {
            onClick(it, changedBookmarks)
        } }, { viewModel.apply {
            // On removal the host callback runs first, then the view model deletes the bookmark.
            onRemoveBookmark(it)
            delete(it)
        } })
        requireView().findViewById<RecyclerView>(R.id.bookmarks_list).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.bookmarks_list).adapter = adapter
        adapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(pdf: PDF, isFetchAll: Boolean, onClick: (bookmark: Bookmark, isChanged: Boolean) -> Unit, onRemoveBookmark: (bookmark: Bookmark) -> Unit) = BookmarkListFragment().apply {
            this.pdf = pdf
            this.onClick = onClick
            this.isFetchAll = isFetchAll
            this.onRemoveBookmark = onRemoveBookmark
        }
    }
}
