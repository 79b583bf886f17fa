/*
 * Pages through a gallery's images in an AutoScrollViewPager, one fragment per item from
 * GalleryImagesAdapter. The gallery and the tapped item arrive as intent extras; the item only
 * picks the starting page. GalleryImagesViewModel's shouldHideUI LiveData shows or hides the
 * toolbar, and the toolbar's home button closes the screen.
 */
package ba.localpoint.view.gallery

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProviders

import ba.localpoint.R
import ba.localpoint.adapter.gallery.GalleryImagesAdapter
import ba.localpoint.model.gallery.Gallery
import ba.localpoint.model.gallery.GalleryItem
import ba.localpoint.view.custom.CustomToolbar
import ba.localpoint.view_model.gallery.GalleryImagesViewModel

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager

import androidx.appcompat.app.AppCompatActivity

class GalleryImagesActivity : AppCompatActivity() {
    private lateinit var adapter: GalleryImagesAdapter

    private lateinit var gallery: Gallery
    private lateinit var galleryItem: GalleryItem

    private lateinit var viewModel: GalleryImagesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_images)
        setSupportActionBar(findViewById(R.id.gallery_toolbar))

        this.viewModel = ViewModelProviders.of(this).get(GalleryImagesViewModel::class.java)
        // A null value changes nothing; only an explicit true or false switches the toolbar's
        // visibility.
        this.viewModel.shouldHideUI.observe(this, androidx.lifecycle.Observer {
            if (it == true) {
                findViewById<CustomToolbar>(R.id.gallery_toolbar).visibility = View.INVISIBLE
            } else if (it == false) {
                findViewById<CustomToolbar>(R.id.gallery_toolbar).visibility = View.VISIBLE
            }
        })

        // Both extras are required, and `!!` throws if either is missing; they are read from the
        // intent on every creation, including after recreation.
        this.gallery = intent.extras!!.getParcelable("gallery")!!
        this.galleryItem = intent.extras!!.getParcelable("galleryItem")!!

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setTitle(gallery.title)

        adapter = GalleryImagesAdapter(this.gallery, this.supportFragmentManager)
        findViewById<AutoScrollViewPager>(R.id.gallery_view).adapter = adapter

        // The start page is set only on a fresh launch, so after recreation the pager keeps its
        // restored page. Items are matched by img and the first match wins: with images a, b, c
        // and b tapped, the index is 1; with no match, indexOfFirst returns -1.
        if (savedInstanceState == null) {
            findViewById<AutoScrollViewPager>(R.id.gallery_view).currentItem = this.gallery.items.indexOfFirst { it.img == this.galleryItem.img  }
        }

        findViewById<AutoScrollViewPager>(R.id.gallery_view).adapter?.notifyDataSetChanged()

        // Consumes clicks on the container without doing anything
        findViewById<FrameLayout>(R.id.container).setOnClickListener {  }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the gallery under the same "gallery" key that the intent extras use.
        outState.putParcelable("gallery", this.gallery)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar's up arrow just finishes this activity, which returns to whatever screen
            // launched it.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
