/*
 * Shows the items of one gallery in a grid, titled with the gallery's name in the configured font,
 * and opens an image screen for a tapped item. onCreate takes the Gallery from the launching
 * intent or, after recreation, from saved state. It then sets the styled action bar title and
 * builds the grid around that Gallery. Next it tints the spinner, observes the view model's item
 * list and fetches by gallery id. Loaded items are written into the Gallery itself and handed back
 * to the adapter, so the Gallery that is saved and forwarded on tap carries them. The screen view
 * is reported to the analytics tracker with the gallery id.
 */
package ba.localpoint.view.gallery

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.gallery.GalleryAdapter
import ba.localpoint.model.gallery.Gallery
import ba.localpoint.model.gallery.GalleryItem
import ba.localpoint.utils.CustomTypefaceSpan
import ba.localpoint.utils.isTablet
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.view.custom.CustomToolbar
import ba.localpoint.view_model.gallery.GalleryViewModel

class GalleryActivity : AppCompatActivity() {
    private lateinit var viewModel: GalleryViewModel
    /**
     * Assigned in onCreate before anything reads it; its items are replaced whenever the view
     * model emits.
     */
    lateinit var gallery: Gallery

    var galleryAdapter: GalleryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        setSupportActionBar(findViewById<CustomToolbar>(R.id.gallery_toolbar))

        // A first launch reads the "gallery" extra put by GalleriesFragment, while recreation uses
        // the copy written by onSaveInstanceState; both paths throw if the value is missing.
        gallery = if (savedInstanceState == null) {
            intent.extras!!.getParcelable<Gallery>("gallery")!!
        } else {
            savedInstanceState.getParcelable("gallery")!!
        }

        val actionBar = supportActionBar
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Custom font in title
        actionBar?.setDisplayShowTitleEnabled(true)
        var title = gallery.title
        var spannableTitle = SpannableString(title)

        // From API 28 the platform TypefaceSpan accepts a Typeface; earlier versions use
        // CustomTypefaceSpan with the same asset. The span covers the whole title, so a
        // 7-character title spans 0 to 7.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spannableTitle.setSpan(
                TypefaceSpan(
                    Typeface.createFromAsset(
                        App.context.assets,
                        "fonts/${Config.UI.font}"
                    )
                ), 0, spannableTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            spannableTitle.setSpan(
                CustomTypefaceSpan(
                    Typeface.createFromAsset(
                        App.context.assets,
                        "fonts/${Config.UI.font}"
                    )
                ),
                0, spannableTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        actionBar?.title = spannableTitle

        // The adapter is built around gallery, so this must follow its assignment above.
        setupRecyclerView()

        // Same tinting split as for the galleries list: a tint list from Lollipop on, a wrapped
        // drawable before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop or higher ...
            findViewById<ProgressBar>(R.id.gallery_loading).indeterminateTintList = ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
        } else { // Pre-Lollipop
            var progressDrawable = DrawableCompat.wrap(findViewById<ProgressBar>(R.id.gallery_loading).indeterminateDrawable)
            DrawableCompat.setTint(progressDrawable, Color.parseColor(Config.UI.tintColor))
            findViewById<ProgressBar>(R.id.gallery_loading).indeterminateDrawable = progressDrawable
        }

        // Set up view model
        viewModel = ViewModelProviders.of(this).get(GalleryViewModel::class.java)
        // Each emission stores the items on gallery, reassigns it to the adapter, redraws all
        // cells and hides the spinner.
        viewModel.galleryItems.observe(this, Observer { galleryItems ->
            gallery.items = galleryItems
            galleryAdapter?.gallery = gallery
            galleryAdapter?.notifyDataSetChanged()
            findViewById<ProgressBar>(R.id.gallery_loading).visibility = View.GONE
        })
        // The fetch is keyed by id alone, so the incoming Gallery does not need items of its own.
        viewModel.fetch(gallery.id)

        // The screen is reported under the activity's simple class name, with the gallery id as a
        // parameter.
        AnalyticsTracker.trackScreenView(this::class.java.simpleName, hashMapOf(
            "galleryId" to gallery.id))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the Gallery lets onCreate take the saved-state branch on recreation instead of
        // the intent extra.
        outState.putParcelable("gallery", gallery)
    }

    private fun onTapGalleryItem(galleryItem: GalleryItem) {
        val intent = Intent(this, GalleryImagesActivity::class.java)
        // Both the whole gallery and the tapped item are sent as extras.
        intent.putExtra("gallery", gallery)
        intent.putExtra("galleryItem", galleryItem)
        startActivity(intent)
    }

    fun setupRecyclerView() {
        if (isTablet(this)) {
            findViewById<RecyclerView>(R.id.gallery_grid).layoutManager =
                GridLayoutManager(this, 3)
        } else {
            findViewById<RecyclerView>(R.id.gallery_grid).layoutManager =
                GridLayoutManager(this, 2)
        }

        // The adapter's callback also supplies a first argument, which is ignored; only the item
        // is used.
        galleryAdapter = GalleryAdapter(gallery) { _, galleryItem -> onTapGalleryItem(galleryItem) }
        findViewById<RecyclerView>(R.id.gallery_grid).adapter = galleryAdapter
        findViewById<RecyclerView>(R.id.gallery_grid).adapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up finishes this activity and returns to the previous screen; any other item goes to the
        // default handler.
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
