/*
 * Hosts the comment list for one article. It gives the toolbar a title in the configured asset
 * font and reads the article id and comment status from the launching intent. It then places a
 * CommentsFragment into the container and reports a screen view, and the toolbar's up arrow closes
 * the activity.
 */
package ba.localpoint.view.comment

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.article.ArticleCommentsStatus
import ba.localpoint.utils.CustomTypefaceSpan
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings

class CommentsActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comments_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.comments_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val spannableTitle = SpannableString(Strings.comments)
        
        // TypefaceSpan accepts a Typeface object only from API 28, so older versions fall back to
        // CustomTypefaceSpan; either way the font comes from assets/fonts, named by
        // Config.UI.font, and covers the whole title.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spannableTitle.setSpan(TypefaceSpan(Typeface.createFromAsset(App.context.assets, "fonts/${Config.UI.font}")), 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            spannableTitle.setSpan(CustomTypefaceSpan(Typeface.createFromAsset(App.context.assets, "fonts/${Config.UI.font}")), 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        supportActionBar?.title = spannableTitle
        val articleId = intent.getStringExtra("articleId")
        val statusValue = intent.getIntExtra("articleCommentStatus", 0)
        //explicity need the int version of enum here
        val status = ArticleCommentsStatus.from(statusValue)
        // Without an articleId extra the container stays empty and no screen view is tracked.
        articleId?.let {
            // On recreation the fragment manager restores the existing fragment, so adding one
            // only on a fresh start keeps it from being replaced; commitNow runs the transaction
            // before onCreate returns.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(R.id.container, CommentsFragment.newInstance(articleId, status)).commitNow()
            }
            AnalyticsTracker.trackScreenView(javaClass.simpleName, hashMapOf("articleId" to articleId))
        }
    }
    
    override fun onOptionsItemSelected(item : MenuItem?) : Boolean
    {
        // Home is the up arrow enabled above; finishing, rather than navigating up, returns to the
        // previous activity on the back stack.
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
}
