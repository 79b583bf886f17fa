/*
 * Shows the PDFs of one tile as a list with pull-to-refresh, backed by a PDFStreamViewModel whose
 * pdfs LiveData feeds the adapter. The tile comes in through newInstance and is put back from
 * saved state in onCreate. It must be set before onActivityCreated runs. That method gets the view
 * model, hands it the tile, observes pdfs, builds the list and adapter, tints the spinners from
 * Config and starts the first fetch. Each update from the view model replaces the adapter's data
 * and stops the swipe spinner.
 */
package ba.localpoint.view.article_stream

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.adapter.article_stream.PDFStreamRecyclerViewAdapter
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.tile.Tile
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.view_model.article_stream.PDFStreamViewModel

import kotlinx.android.synthetic.main.fragment_stream_list.view.*

class PDFStreamFragment : Fragment() {

    private lateinit var viewModel: PDFStreamViewModel
    // Set only by newInstance or by restoring saved state; the view model and the analytics call
    // read it, so it must hold a value before onActivityCreated.
    private lateinit var tile: Tile
    // Both callbacks are copied into the adapter once, in setAdapter, so they must be assigned
    // before onActivityCreated to reach the list.
    var onClick: ((PDF) -> Unit)? = null
    var onClickDownload: ((PDF) -> Unit)? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same "tile" key that onCreate reads back.
        outState.putParcelable("tile", tile)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this)[PDFStreamViewModel::class.java]
        viewModel.tile = tile
        // Runs on every pdfs update; the swipe spinner is stopped even when the value is null, so
        // a failed refresh does not spin forever.
        viewModel.pdfs.observe(viewLifecycleOwner, Observer { newPDFs ->

            if (newPDFs != null) {
                refresh(newPDFs)
            }
            if (requireView().swipe_container.isRefreshing) {
                requireView().swipe_container.isRefreshing = false
            }
        })
        val recyclerView = requireView().stream_list
        setupRecyclerView(recyclerView)
        // indeterminateTintList exists only from Lollipop; older versions get a wrapped, tinted
        // copy of the drawable instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            requireView().stream_progressBar.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
        } else {
            val drawable = requireView().stream_progressBar.indeterminateDrawable
            val wrappedDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(Config.UI.tintColor))
            requireView().stream_progressBar.indeterminateDrawable = wrappedDrawable
        }
        requireView().swipe_container.setColorSchemeColors(Color.parseColor(Config.UI.tintColor))
        requireView().swipe_container.setOnRefreshListener {
            fetch()
        }
        // First load; the progress bar stays visible until refresh receives the fetched list.
        fetch()

        AnalyticsTracker.trackScreenView(this.javaClass.simpleName, hashMapOf("tile" to tile.title))
    }

    override fun onResume() {
        super.onResume()

        // Redraws rows on return, for example after a download elsewhere changed a PDF's state.
        requireView().stream_list.adapter?.notifyDataSetChanged()
    }

    private fun fetch() {
        viewModel.fetch()
    }
    private fun refresh(newPDFs: ArrayList<PDF>) {
        // The progress bar shows until PDFs arrive or the fetch has ended, even with none.
        if (newPDFs.size > 0 || viewModel.repository?.isFetching != true) {
            requireView().stream_progressBar?.visibility = View.INVISIBLE
        }
        (requireView().stream_list?.adapter as? PDFStreamRecyclerViewAdapter)?.pdfs = newPDFs
        requireView().stream_list?.adapter?.notifyDataSetChanged()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the instance retained, the tile, callbacks and view model survive when the host
        // activity is recreated.
        retainInstance = true
        if (savedInstanceState != null) {
            // Only fills tile when the saved bundle holds one; otherwise tile keeps whatever
            // newInstance set.
            savedInstanceState.getParcelable<Tile>("tile")?.let {
                this.tile = it
            }
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_stream_list, container, false)

        return view
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        setLayoutManager()
        setAdapter(recyclerView)
    }


    private fun setAdapter(recyclerView: RecyclerView) {
        // Reuses the list already held by the view model, so a recreated view shows the loaded
        // PDFs at once instead of an empty list.
        if (viewModel.pdfs.value != null) {
            recyclerView.adapter = PDFStreamRecyclerViewAdapter(viewModel.pdfs.value!!).apply {
                onClickDownload = this@PDFStreamFragment.onClickDownload
                onClick = this@PDFStreamFragment.onClick
            }
        } else {
            recyclerView.adapter = PDFStreamRecyclerViewAdapter(arrayListOf()).apply {
                onClickDownload = this@PDFStreamFragment.onClickDownload
                onClick = this@PDFStreamFragment.onClick
            }
        }
    }

    private fun setLayoutManager() {
        // Targets the same stream_list view that onActivityCreated passes to setAdapter.
        requireView().stream_list.layoutManager = LinearLayoutManager(context)
    }

    companion object {

        fun newInstance(tile: Tile) =
                PDFStreamFragment().apply {
                    this.tile = tile
                }
    }
}
