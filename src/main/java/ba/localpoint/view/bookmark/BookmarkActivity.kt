/*
 * Shows the bookmarks of one PDF in tabbed pages and reports back to the caller through the
 * activity result. The PDF arrives in the "pdf" intent extra, and setupPager hands it to
 * BookmarkPagerAdapter. The title is styled with the font set in Config. Picking a bookmark
 * returns it together with the changedBookmarks flag. Leaving through the up button returns only
 * the flag. Switching tabs makes the newly shown list fetch again.
 */
package ba.localpoint.view.bookmark

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.bookmark.BookmarkPagerAdapter
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.CustomTypefaceSpan
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.BannerView
import ba.localpoint.view.custom.BannerViewPresenter

import kotlinx.android.synthetic.main.activity_bookmark.*

class BookmarkActivity : AppCompatActivity(), BannerViewPresenter {

    // Filled only from the intent extra in onCreate; setupPager and the analytics call both read
    // it, so starting without that extra throws.
    lateinit var pdf: PDF
    // Set to true by the pager adapter's callbacks and sent back under "changedBookmarks" on every
    // exit path that sets a result.
    var changedBookmarks = false

    // Passes straight to the BannerViewPresenter implementation.
    override fun loadBanner(activity: Activity, bannerView: BannerView, bannerViewContainer: FrameLayout) {
        super.loadBanner(activity, bannerView, bannerViewContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)
        setSupportActionBar(bookmarks_toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        val spannableString = SpannableString(Strings.bookmarks)
        // The TypefaceSpan(Typeface) constructor exists only from API 28, so older versions use
        // CustomTypefaceSpan with the same font asset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val font = Typeface.createFromAsset(App.context.assets, "fonts/${Config.UI.font}")
            val customTypefaceSpan = TypefaceSpan(font)
            spannableString.setSpan(customTypefaceSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            val font = Typeface.createFromAsset(App.context.assets, "fonts/${Config.UI.font}")
            val customTypefaceSpan = CustomTypefaceSpan(font)
            spannableString.setSpan(customTypefaceSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        actionBar?.title = spannableString

        intent.extras?.getParcelable<PDF>("pdf")?.let {
            this.pdf = it
        }

        setupPager()


        loadBanner(this, bookmark_adView, bookmark_adView_container)

        AnalyticsTracker.trackScreenView(this.javaClass.simpleName, hashMapOf("pdfId" to pdf.id))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button sets RESULT_OK with the flag but no "bookmark" extra, so the caller
            // can tell leaving apart from picking a bookmark.
            android.R.id.home -> {
                val returnIntent = Intent()
                returnIntent.putExtra("changedBookmarks", changedBookmarks)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before calling super, under the same "pdf" key as the intent extra.
        outState.putParcelable("pdf", pdf)
        super.onSaveInstanceState(outState)
    }

    private fun setupPager() {
        // The first callback fires when a bookmark is picked and ends the activity with it. The
        // second only marks that bookmarks changed, for example after a deletion.
        bookmark_pager.adapter = BookmarkPagerAdapter(pdf, { bookmark, changedBookmarks ->
            this.changedBookmarks = changedBookmarks
            val returnIntent = Intent()
            returnIntent.putExtra("bookmark", bookmark)
            returnIntent.putExtra("changedBookmarks", changedBookmarks)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }, {
            changedBookmarks = true
        }, supportFragmentManager)
        // Creates one tab per pager page, titled by the adapter.
        bookmark_tablayout.setupWithViewPager(bookmark_pager)
        bookmark_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Looks the page up by position in the fragment manager's list, so this relies on
                // that list holding the pager's fragments in page order.
                val fragment = supportFragmentManager.fragments[position]
                if (fragment is BookmarkListFragment) {
                    // Reloads the newly shown list so changes made on another tab appear there.
                    fragment.fetch()
                }
            }

        })

    }
}
