/*
 * Shows a tile's stream of articles and ad items in a pull-to-refresh list, and loads more when
 * the list is scrolled to its end. The fragment gets a Tile through newInstance, keeps it across
 * state saves, and hands it to an ArticleStreamViewModel in onActivityCreated. That view model's
 * items and isFetching live data then drive the adapter contents and whether the spinner or the
 * empty message shows. The click callbacks set on the fragment are copied into the adapter when it
 * is built, so they must be assigned before onActivityCreated runs. While the fragment is
 * attached, the action bar shows a logo in place of its title.
 */
package ba.localpoint.view.article_stream

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ba.localpoint.R
import ba.localpoint.adapter.article_stream.ArticleStreamRecyclerViewAdapter
import ba.localpoint.model.article.Article
import ba.localpoint.model.article.ArticleStreamItem
import ba.localpoint.model.article_ad_banner.ArticleAdBannerItem
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.tile.Tile
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.view.custom.CustomTextView
import ba.localpoint.view_model.article_stream.ArticleStreamViewModel

import java.util.ArrayList

class ArticleStreamFragment : Fragment() {

    /**
     * Set only by newInstance or restored in onCreate; reading it before either has happened
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var  tile: Tile
    private lateinit var viewModel: ArticleStreamViewModel

    var onClick: ((Article, ArrayList<Article>) -> Unit)? = null
    var onClickAdBanner: ((ArticleAdBannerItem) -> Unit)? = null
    var onClickAdEpaper: ((PDF) -> Unit)? = null
    var didFetchArticle: ((Article) -> Unit)? = null

    companion object {
        /**
         * The tile is stored on the instance, not in arguments, so after recreation it comes back
         * only through the bundle written in onSaveInstanceState.
         */
        fun newInstance(tile: Tile) : ArticleStreamFragment {
            val fragment = ArticleStreamFragment()
            fragment.tile = tile
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stream_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeping the instance across configuration changes also keeps tile and the callbacks,
        // which the saved bundle alone would not restore.
        retainInstance = true
        if (savedInstanceState != null) {
            val tile: Tile? = savedInstanceState.getParcelable("tile")
            if (tile != null) {
                this.tile = tile
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("tile", tile)
    }

    override fun onDetach() {
        // Undoes the logo set in onActivityCreated; the cast assumes the host is an
        // AppCompatActivity and throws ClassCastException otherwise.
        super.onDetach()
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setLogo(null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity).supportActionBar?.setLogo(R.drawable.logo_white)

        viewModel = ViewModelProviders.of(this).get(ArticleStreamViewModel::class.java)
        viewModel.tile = tile

        // Observed with the view as owner; with retainInstance set, the fragment survives
        // rotation, and each view's observers end with it, so they do not pile up.
        viewModel.items.observe(viewLifecycleOwner, object : Observer<ArrayList<ArticleStreamItem>> {
            override fun onChanged(items: ArrayList<ArticleStreamItem>?) {
                // The !! assumes items is never posted as null. Any new list ends a running
                // pull-to-refresh, whether or not a swipe started the fetch.
                refresh(items!!)
                val swipeContainer = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container)
                if (swipeContainer.isRefreshing) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
                }
            }
        })

        viewModel.isFetching.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isFetching: Boolean?) {

                // Empty while fetching shows only the spinner, and empty while idle shows only the
                // no-articles message. A non-empty list hides both. If items has no value yet,
                // nothing changes.
                viewModel.items.value?.let {
                    if (it.isEmpty() && isFetching!!) {
                        requireView().findViewById<ProgressBar>(R.id.stream_progressBar)?.visibility = View.VISIBLE
                        requireView().findViewById<CustomTextView>(R.id.no_articles_view).visibility = View.GONE
                    }
                    else if (it.isEmpty() && !isFetching!!) {
                        requireView().findViewById<ProgressBar>(R.id.stream_progressBar)?.visibility = View.GONE
                        requireView().findViewById<CustomTextView>(R.id.no_articles_view).visibility = View.VISIBLE
                    }
                    else {
                        requireView().findViewById<ProgressBar>(R.id.stream_progressBar)?.visibility = View.GONE
                        requireView().findViewById<CustomTextView>(R.id.no_articles_view).visibility = View.GONE
                    }
                }

            }
        })

        // Live data delivers only once the view lifecycle is started, which comes after this
        // method, so the adapter built here exists before refresh(items) first runs.
        val recyclerView: RecyclerView = requireView().findViewById(R.id.stream_list)
        setupRecyclerView(recyclerView)

        // Color.parseColor throws IllegalArgumentException if Config.UI.tintColor is not a valid
        // colour string.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<ProgressBar>(R.id.stream_progressBar).indeterminateTintList = ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
        } else {
            // Tint tint lists are unavailable here, so tint a wrapped drawable instead
            val progressBar =  requireView().findViewById<ProgressBar>(R.id.stream_progressBar)
            val wrappedDrawable = DrawableCompat.wrap(progressBar.indeterminateDrawable)
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(Config.UI.tintColor))
            requireView().findViewById<ProgressBar>(R.id.stream_progressBar).indeterminateDrawable = wrappedDrawable
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeColors(Color.parseColor(Config.UI.tintColor))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener { fetch() }

        // Runs on every onActivityCreated, so a retained fragment whose view is recreated asks the
        // view model to fetch again.
        fetch()

        AnalyticsTracker.trackScreenView(javaClass.simpleName, hashMapOf("tile" to tile.title))
    }

    fun fetch() {
        viewModel.fetch()
    }

    /**
     * Redraws the current adapter list without replacing it.
     */
    fun refresh() {
        requireView().findViewById<RecyclerView>(R.id.stream_list)?.adapter?.notifyDataSetChanged()
    }

    /**
     * The safe cast means a different adapter type is only notified and keeps its own list.
     */
    private fun refresh(items: ArrayList<ArticleStreamItem>) {
        val adapter = requireView().findViewById<RecyclerView>(R.id.stream_list)?.adapter as? ArticleStreamRecyclerViewAdapter
        adapter?.items = items
        requireView().findViewById<RecyclerView>(R.id.stream_list)?.adapter?.notifyDataSetChanged()
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {

        setLayoutManager()
        setAdapter(recyclerView)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false at the bottom, so every scroll state change
                // there calls fetch, including on a list too short to scroll.
                if (!recyclerView.canScrollVertically(1)) {
                    viewModel.fetch()
                }
            }
        })
    }

    private fun setLayoutManager() {
        requireView().findViewById<RecyclerView>(R.id.stream_list).layoutManager = LinearLayoutManager(context)
    }

    private fun setAdapter(recyclerView: RecyclerView) {
        // A view model that already holds items, such as one kept across a rotation, fills the new
        // adapter at once; otherwise the adapter starts empty until the first items update. Both
        // branches copy the same three callbacks, so later changes to the fragment's fields do not
        // reach the adapter.
        viewModel.items.value?.let {
            recyclerView.adapter =
                ArticleStreamRecyclerViewAdapter(
                    it, childFragmentManager
                ).apply {
                    onClick = this@ArticleStreamFragment.onClick
                    onClickAdBanner = this@ArticleStreamFragment.onClickAdBanner
                    onClickAdEpaper = this@ArticleStreamFragment.onClickAdEpaper
                }
        } ?: let {
            recyclerView.adapter =
                ArticleStreamRecyclerViewAdapter(
                    ArrayList(), childFragmentManager
                ).apply {
                    onClick = this@ArticleStreamFragment.onClick
                    onClickAdBanner = this@ArticleStreamFragment.onClickAdBanner
                    onClickAdEpaper = this@ArticleStreamFragment.onClickAdEpaper
                }
        }
    }
}
