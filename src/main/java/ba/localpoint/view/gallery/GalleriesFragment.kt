/*
 * Shows a grid of galleries loaded from a URL and opens a gallery's detail screen when one is
 * tapped. The URL arrives through newInstance and is kept across recreation through saved state.
 * onActivityCreated restores it, builds the grid with an empty adapter, tints the loading spinner,
 * then subscribes to the view model's galleries before calling fetch. Each emission replaces the
 * adapter's list, redraws it and hides the spinner. Taps reach onTapGallery, which hands the
 * chosen Gallery to GalleryActivity as an intent extra.
 */
package ba.localpoint.view.gallery

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.adapter.gallery.GalleriesAdapter
import ba.localpoint.model.gallery.Gallery
import ba.localpoint.model.tile.Tile
import ba.localpoint.utils.isTablet
import ba.localpoint.utils.config.Config
import ba.localpoint.view_model.gallery.GalleriesViewModel

import java.util.ArrayList

class GalleriesFragment : Fragment() {
    private lateinit var viewModel: GalleriesViewModel

    /**
     * Set only by newInstance or restored from the "url" key in saved state; because it is
     * lateinit, reading it before either has happened throws.
     */
    private lateinit var url: String

    private lateinit var tile: Tile

    /**
     * Created in setupRecyclerView, which runs before the observer is registered, so the
     * observer's safe calls find it set.
     */
    var galleriesAdapter: GalleriesAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance(url: String): GalleriesFragment {
            val fragment = GalleriesFragment()
            fragment.url = url
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_galleries, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // On recreation the bundle holds the url saved below; the !! throws if that key is absent.
        savedInstanceState?.let {
            url = savedInstanceState.getString("url")!!
        }

        // The grid and adapter must exist before the observer is registered, since emissions are
        // written into galleriesAdapter.
        setupRecyclerView()

        // indeterminateTintList exists from Lollipop on; older versions wrap the drawable with
        // DrawableCompat so setTint works, then set it back on the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop or higher ...
            requireView().findViewById<ProgressBar>(R.id.galleries_loading).indeterminateTintList =
                ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
        } else { // Pre-Lollipop
            var progressDrawable =
                DrawableCompat.wrap(requireView().findViewById<ProgressBar>(R.id.galleries_loading).indeterminateDrawable)
            DrawableCompat.setTint(progressDrawable, Color.parseColor(Config.UI.tintColor))
            requireView().findViewById<ProgressBar>(R.id.galleries_loading).indeterminateDrawable =
                progressDrawable
        }

        // Set up view model
        viewModel = ViewModelProviders.of(this).get(GalleriesViewModel::class.java)
        // Each emission replaces the whole list, redraws every cell and hides the spinner, which
        // stays hidden for later emissions.
        viewModel.galleries.observe(this, Observer { galleries ->
            galleriesAdapter?.galleries = galleries
            galleriesAdapter?.notifyDataSetChanged()
            requireView().findViewById<ProgressBar>(R.id.galleries_loading).visibility = View.GONE
        })
        viewModel.fetch(url)
    }

    fun setupRecyclerView() {
        // Tablets get three columns, other devices two.
        if (isTablet(requireActivity())) {
            requireView().findViewById<RecyclerView>(R.id.galleries_grid).layoutManager =
                GridLayoutManager(requireContext(), 3)
        } else {
            requireView().findViewById<RecyclerView>(R.id.galleries_grid).layoutManager =
                GridLayoutManager(requireContext(), 2)
        }

        // Starts with an empty list so the grid is valid before data arrives; taps are routed to
        // onTapGallery by function reference.
        galleriesAdapter = GalleriesAdapter(ArrayList(), ::onTapGallery)
        requireView().findViewById<RecyclerView>(R.id.galleries_grid).adapter = galleriesAdapter
        requireView().findViewById<RecyclerView>(R.id.galleries_grid).adapter?.notifyDataSetChanged()
    }

    private fun onTapGallery(gallery: Gallery) {
        val intent = Intent(requireContext(), GalleryActivity::class.java)
        // Stored under "gallery", the key GalleryActivity reads in onCreate.
        intent.putExtra("gallery", gallery)
        startActivity(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Persisting url lets onActivityCreated recover it when the fragment is rebuilt.
        outState.putString("url", url)
    }
}
