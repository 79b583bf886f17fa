/*
 * Shows one PDF edition received in the "pdf" intent extra. On first creation it attaches a
 * PDFFragment for it; on recreation the fragment manager restores that fragment, so setFragment
 * only runs when there is no saved state. It titles the screen with the edition date reformatted
 * for Config.language, loads a banner ad and records a screen view that carries the PDF id.
 */
package ba.localpoint.view.pdf

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import ba.localpoint.R
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.view.custom.BannerViewPresenter
import java.text.SimpleDateFormat
import java.util.Locale

class PDFActivity : AppCompatActivity(), BannerViewPresenter {
    private lateinit var pdfarticle: PDF
    private lateinit var pdfFragment: PDFFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfarticle)
        setSupportActionBar(findViewById(R.id.pdf_article_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        pdfarticle = intent.getParcelableExtra("pdf")
        if (savedInstanceState == null) {
            setFragment()
        }

        val initialDatePattern = "yyyy-MM-dd"
        val datePattern = "dd MMMM yyyy"

        // The stored yyyy-MM-dd date is re-rendered as day, full month name and year in the
        // Config.language locale. removePrefix drops only a leading zero, so a day of 05 becomes 5
        // while days from 10 to 31 stay unchanged. A date that does not match the input pattern
        // makes parse throw.
        val date = SimpleDateFormat(
            initialDatePattern,
            Locale(Config.language)
        ).parse(pdfarticle.date)
        val formattedDate = SimpleDateFormat(
            datePattern,
            Locale(Config.language)
        ).format(date).removePrefix("0")

        title = formattedDate
        loadBanner(this, findViewById(R.id.pdf_adView), findViewById(R.id.pdf_adView_container))
        AnalyticsTracker.trackScreenView(this::class.java.simpleName, hashMapOf(
                "pdfId" to pdfarticle.id
        ))
    }

    /**
     * commitNow attaches the fragment synchronously, so it is in place before onCreate goes on to
     * set the title and banner.
     */
    private fun setFragment() {
        pdfFragment = PDFFragment.newInstance(pdfarticle)
        supportFragmentManager.beginTransaction().replace(R.id.pdf_container, pdfFragment, "FRAGMENT").commitNow()
    }

    /**
     * Up finishes the activity. Returning false for every item leaves the event unconsumed, so
     * other handlers still see it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            finish()
        return false
    }
}
