/*
 * The app's main screen: a toolbar and a drawer listing the menu tiles. Picking a tile shows its
 * fragment in the container or opens its screen; the fragments' callbacks open articles and
 * e-papers. The toolbar menu opens the saved articles and saved e-papers.
 */
package ba.localpoint.view.article_stream

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.adapter.navigation_drawer.DrawerAdapter
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.tile.Tile
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.pdf.PDFDownloader
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.ar.ARActivity
import ba.localpoint.view.article.ArticlePagerActivity
import ba.localpoint.view.custom.CustomToolbar
import ba.localpoint.view.favourites.FavouritesActivity
import ba.localpoint.view.favourites.FavouritesType
import ba.localpoint.view.gallery.GalleriesFragment
import ba.localpoint.view.iap.IAPActivity
import ba.localpoint.view.pdf.PDFActivity
import ba.localpoint.view.settings.Settings2Activity
import ba.localpoint.view.support.SupportRequestActivity
import ba.localpoint.view.ui_settings.UISettingsActivity
import ba.localpoint.view.web.WebViewFragment
import ba.localpoint.view_model.article_stream.StreamViewModel

/**
 * The view model keeps the drawer items, the current tile and the two one-time flags across
 * recreation, so a rotation neither reopens the default tile nor shows the subscription offer
 * again, while the fragment manager brings back the fragment that was in the container.
 */
class StreamActivity : AppCompatActivity() {

    private lateinit var viewModel: StreamViewModel
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Start, in milliseconds, of the time being measured for the section in the container. show()
     * and onStart() set it, and trackSectionTime() reads it: set at 1000 and reported at 61000,
     * the section counts 60000 ms.
     */
    private var sectionShownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream)

        setSupportActionBar(findViewById<CustomToolbar>(R.id.stream_toolbar))
        drawerLayout = findViewById(R.id.stream_drawer_layout)
        // The app name serves as both the open and close description; syncState() makes the
        // toolbar icon match whether the drawer is open.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, findViewById(R.id.stream_toolbar), R.string.app_name, R.string.app_name)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        viewModel = ViewModelProviders.of(this).get(StreamViewModel::class.java)

        val drawerList = findViewById<RecyclerView>(R.id.stream_drawer_list)
        drawerList.layoutManager = LinearLayoutManager(this)
        // Each new drawer list gets a fresh adapter. Its callback always opens the picked tile,
        // and closes the drawer only when the adapter passes close as true, so a group row can
        // expand while the drawer stays open.
        viewModel.drawerMenuItems.observe(this, Observer {
            drawerList.adapter = DrawerAdapter(it) { tile, close ->
                AnalyticsTracker.trackMenuClick(tile.type, tile.title)
                open(tile)
                if (close) {
                    drawerLayout.closeDrawers()
                }
            }
        })
        // The items arrive through the observer above, and every later fetch rebuilds the adapter
        // the same way.
        viewModel.fetchDrawerItems()

        if (!viewModel.isDefaultFragmentSetup) {
            viewModel.isDefaultFragmentSetup = true
            open(viewModel.currentTile)
        }

        // The subscription offer is shown once, to a logged-in user who is not pro.
        if (viewModel.showSubscriptionScreen && User.isLoggedIn) {
            viewModel.showSubscriptionScreen = false
            IAPActivity.show(this, Intent(this, IAPActivity::class.java))
        }
    }

    /**
     * Shows the tile's fragment in the container, or opens the screen its type stands for.
     */
    private fun open(tile: Tile) {
        // A type string that is not a whole number throws here; a number that from() does not know
        // gives null and falls to the last branch.
        when (Tile.TileType.from(tile.type.toInt())) {
            // The callbacks are set on the new fragment before show() puts it in the container.
            Tile.TileType.TOP_NEWS, Tile.TileType.CATEGORY -> show(tile, ArticleStreamFragment.newInstance(tile).apply {
                onClick = { article, articles ->
                    val intent = Intent(this@StreamActivity, ArticlePagerActivity::class.java)
                    intent.putExtra("article", article)
                    intent.putExtra("articles", articles)
                    startActivity(intent)
                }
                // A banner with no link does nothing.
                onClickAdBanner = { banner ->
                    banner.link?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                }
                onClickAdEpaper = { openPDF(it) }
            })
            Tile.TileType.PDF -> show(tile, PDFStreamFragment.newInstance(tile).apply {
                onClick = { openPDF(it) }
                // A tap on an edition that is already downloaded opens it; otherwise the download
                // starts, and both of its callbacks only redraw the list.
                onClickDownload = { pdf ->
                    if (pdf.isDownloaded()) openPDF(pdf)
                    else PDFDownloader.shared.download(pdf, { refreshList() }, { _, _ -> refreshList() })
                }
            })
            // A tile with no URL passes an empty string.
            Tile.TileType.GALLERY -> show(tile, GalleriesFragment.newInstance(tile.url ?: ""))
            Tile.TileType.LINK -> show(tile, WebViewFragment.newInstance(tile.url ?: ""))
            // The answer comes back in onActivityResult under REQUEST_UI_SETTINGS.
            Tile.TileType.UI_SETTINGS ->
                startActivityForResult(Intent(this, UISettingsActivity::class.java), REQUEST_UI_SETTINGS)
            Tile.TileType.SETTINGS -> startActivity(Intent(this, Settings2Activity::class.java))
            Tile.TileType.AR -> startActivity(Intent(this, ARActivity::class.java))
            Tile.TileType.SUPPORT_REQUEST -> startActivity(Intent(this, SupportRequestActivity::class.java))
            // Logging out leaves the container, title and current tile as they are; only the
            // drawer is fetched again for the new login state.
            Tile.TileType.LOGOUT -> {
                AnalyticsTracker.trackLogout()
                User.logout()
                viewModel.fetchDrawerItems()
            }
            // Nothing happens for these, so the section shown stays.
            Tile.TileType.NONE, null -> {}
        }
    }

    private fun show(tile: Tile, fragment: Fragment) {
        // This has to run before sectionShownAt and currentTile are overwritten, so the time goes
        // to the section being left.
        trackSectionTime()
        sectionShownAt = System.currentTimeMillis()
        viewModel.currentTile = tile
        supportActionBar?.title = tile.title
        // The transaction replaces whatever was in the container; commit() runs it later on the
        // main thread, not at once.
        supportFragmentManager.beginTransaction().replace(R.id.stream_container, fragment).commit()
    }

    /**
     * Reports how long the section in the container has been shown.
     */
    private fun trackSectionTime() {
        // On the first open the container is still empty, so nothing is reported.
        if (supportFragmentManager.findFragmentById(R.id.stream_container) != null) {
            AnalyticsTracker.trackTimeOnMenuSection(viewModel.currentTile.title, System.currentTimeMillis() - sectionShownAt)
        }
    }

    override fun onStart() {
        super.onStart()
        // This restarts the clock, so the time the activity spent stopped is not counted; onStop()
        // has already reported the part before it.
        sectionShownAt = System.currentTimeMillis()
    }

    // The drawer's tiles may have been edited on another screen.
    override fun onRestart() {
        super.onRestart()
        viewModel.fetchDrawerItems()
    }

    override fun onStop() {
        super.onStop()
        // Opening an article or another screen stops this activity, so the section's time is
        // reported up to that point.
        trackSectionTime()
    }

    /**
     * The tile, the e-paper ad and the download button all open an edition through this.
     */
    private fun openPDF(pdf: PDF) {
        val intent = Intent(this, PDFActivity::class.java)
        intent.putExtra("pdf", pdf)
        startActivity(intent)
    }

    /**
     * Redraws the e-paper list, so a download's progress and its end show on the edition.
     */
    private fun refreshList() {
        // If no view with this id is in the layout, for example after the user moved to another
        // section while the download ran, nothing happens.
        findViewById<RecyclerView>(R.id.stream_list)?.adapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_UI_SETTINGS && resultCode == UISettingsActivity.RESULT_FETCH_STREAM) {
            // The drawer is fetched again, and the current tile is reopened with a new fragment,
            // so the stream is loaded anew.
            viewModel.fetchDrawerItems()
            open(viewModel.currentTile)
        }
        // Other changed settings (colours, corner radius) show when the cards are bound again.
        if (requestCode == REQUEST_UI_SETTINGS && resultCode == Activity.RESULT_OK) {
            (supportFragmentManager.findFragmentById(R.id.stream_container) as? ArticleStreamFragment)?.refresh()
        }
    }

    override fun onBackPressed() {
        // A web page tile goes back in its own history first.
        val fragment = supportFragmentManager.findFragmentById(R.id.stream_container)
        if (fragment is WebViewFragment && fragment.handleBack()) return
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.stream_menu, menu)
        // The titles come from Strings at run time and replace those in the menu resource, each
        // made of the bookmarks label and the section name.
        menu.findItem(R.id.saved_articles).title = "${Strings.bookmarks}: ${Strings.top_news}"
        menu.findItem(R.id.saved_epapers).title = "${Strings.bookmarks}: ${Strings.e_paper}"
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val type = when (item.itemId) {
            R.id.saved_articles -> FavouritesType.ARTICLES
            R.id.saved_epapers -> FavouritesType.EPAPERS
            else -> return super.onOptionsItemSelected(item)
        }
        val intent = Intent(this, FavouritesActivity::class.java)
        // FavouritesActivity gets the numeric value of the type, not the enum.
        intent.putExtra("type", type.value)
        startActivity(intent)
        return true
    }

    companion object {
        /**
         * It has only to differ from any other request code this activity uses, and this is the
         * only one.
         */
        private const val REQUEST_UI_SETTINGS = 3
    }
}
