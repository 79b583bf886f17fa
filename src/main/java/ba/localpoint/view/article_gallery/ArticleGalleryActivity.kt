/*
 * Shows one article's gallery in a pager. onCreate sets up a toolbar with an up arrow and a title
 * in the configured font, reads the Article from the intent's "article" extra, gives its gallery
 * items to an ArticleGalleryAdapter and logs a screen view. The article is written to saved state
 * and read back on restore. The toolbar's home item closes the screen.
 */
package ba.localpoint.view.article_gallery

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.MenuItem

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.article_gallery.ArticleGalleryAdapter
import ba.localpoint.model.article.Article
import ba.localpoint.utils.CustomTypefaceSpan
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings

import kotlinx.android.synthetic.main.activity_article_gallery.*

class ArticleGalleryActivity: AppCompatActivity()
{
    private lateinit var article: Article

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate( savedInstanceState )

        setContentView( R.layout.activity_article_gallery )

        setSupportActionBar( gallery_toolbar )
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled( true )
        actionBar?.setDisplayShowTitleEnabled( true )

        val spannableString = SpannableString( Strings.gallery )
        // The platform TypefaceSpan(Typeface) constructor exists only from API 28, so older
        // versions use CustomTypefaceSpan with the same asset font.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            val typeface = Typeface.createFromAsset( App.context.assets, "fonts/${ Config.UI.font }" )
            spannableString.setSpan( TypefaceSpan( typeface ), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE )
        }
        else
        {
            val typeface = Typeface.createFromAsset( App.context.assets, "fonts/${ Config.UI.font }" )
            spannableString.setSpan( CustomTypefaceSpan( typeface ), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE )
        }
        actionBar?.title = spannableString

        // The extra is required: if the extras or the parcelable are missing, the lateinit field
        // stays unset and reading it on the next statement throws.
        intent.extras?.getParcelable<Article>( "article" )?.let { article = it }

        // If the article has no gallery items, the pager is left without an adapter.
        article.galleryItems?.let {

            val fm = this.supportFragmentManager

            val pagerAdapter = ArticleGalleryAdapter( items = it, fm = fm, onTap = null, isInRotator = false )

            with( gallery_view )
            {
                adapter = pagerAdapter
                pagerAdapter.notifyDataSetChanged()
            }
        }

        // The screen view is logged under this class's simple name, and only when the article has
        // an id.
        article.id?.let {
            AnalyticsTracker.trackScreenView( this::class.java.simpleName, hashMapOf( "id" to it ) )
        }
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        // This uses the same key as the intent extra. onRestoreInstanceState runs after onCreate
        // and reassigns the field from this value.
        outState.putParcelable( "article", article )
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?)
    {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState?.getParcelable<Article>( "article" )?.let { article = it }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        return when (item?.itemId )
        {
            // The toolbar up arrow finishes the activity, which returns to whatever launched it,
            // and reports the event as handled.
            android.R.id.home ->
            {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected( item )
        }
    }
}
