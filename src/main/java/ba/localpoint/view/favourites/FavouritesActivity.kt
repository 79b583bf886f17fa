/*
 * Shows the user's bookmarked articles or e-papers in one list, chosen by an integer "type" extra
 * from the launching intent. onCreate styles the toolbar title with the configured font. It then
 * maps the extra to a FavouritesType, builds the matching adapter over User's saved collection,
 * and wires item taps to open ArticleActivity or PDFActivity. The Up button finishes the activity.
 */
package ba.localpoint.view.favourites

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.article_stream.ArticleStreamRecyclerViewAdapter
import ba.localpoint.adapter.article_stream.PDFStreamRecyclerViewAdapter
import ba.localpoint.model.article.ArticleStreamItem
import ba.localpoint.model.user.User
import ba.localpoint.utils.CustomTypefaceSpan
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.article.ArticleActivity
import ba.localpoint.view.custom.CustomToolbar
import ba.localpoint.view.pdf.PDFActivity

class FavouritesActivity : AppCompatActivity() {

    /**
     * Defaults to articles, so a missing or unrecognized extra still shows saved articles.
     */
    var type = FavouritesType.ARTICLES

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favourites)

        setSupportActionBar(findViewById<CustomToolbar>(R.id.favourites_toolbar))
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
            val titleSpannable = SpannableString(Strings.bookmarks)
            // From Android P, TypefaceSpan accepts a Typeface directly; older versions go through
            // CustomTypefaceSpan to apply the asset font. Either span covers the whole title, from
            // 0 to its length.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val newTypeface: Typeface? = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)
                titleSpannable.setSpan(TypefaceSpan(newTypeface), 0, titleSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            else {
                val newTypeface: Typeface? = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)
                titleSpannable.setSpan(CustomTypefaceSpan(newTypeface), 0, titleSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            it.title = titleSpannable
        }

        findViewById<RecyclerView>(R.id.favourites_list).layoutManager = LinearLayoutManager(this)

        // This is null when the intent has no extras. If extras exist without the key, getInt
        // yields 0. For example, 1 selects EPAPERS, while 0, null or any other number leaves
        // ARTICLES.
        val id = intent.extras?.getInt("type")

        when (id) {
            FavouritesType.ARTICLES.value ->    type = FavouritesType.ARTICLES
            FavouritesType.EPAPERS.value ->     type = FavouritesType.EPAPERS
        }

        when (type) {
            FavouritesType.ARTICLES -> {
                val savedArticles = User.savedArticles as ArrayList<ArticleStreamItem>

                val adapter = ArticleStreamRecyclerViewAdapter(savedArticles, supportFragmentManager)
                // An article tap sends the article plus a "favourites" category to
                // ArticleActivity; the lambda's second argument is ignored.
                adapter.onClick = { article, _ ->
                    val intent = Intent(this@FavouritesActivity, ArticleActivity::class.java)
                    intent.putExtra("article", article)
                    intent.putExtra("category", "favourites")
                    startActivity(intent)
                }
                findViewById<RecyclerView>(R.id.favourites_list).adapter = adapter
                findViewById<RecyclerView>(R.id.favourites_list).adapter?.notifyDataSetChanged()
            }
            FavouritesType.EPAPERS -> {
                val savedEpapers = User.savedEpapers

                val adapter = PDFStreamRecyclerViewAdapter(savedEpapers)
                adapter.onClick = {
                    val intent = Intent(this@FavouritesActivity, PDFActivity::class.java)
                    intent.putExtra("pdf", it)
                    startActivity(intent)
                }
                // A download tap opens the same PDFActivity with the same "pdf" extra as a normal
                // tap, so no separate download starts here.
                adapter.onClickDownload = {
                    val intent = Intent(this@FavouritesActivity, PDFActivity::class.java)
                    intent.putExtra("pdf", it)
                    startActivity(intent)
                }
                findViewById<RecyclerView>(R.id.favourites_list).adapter = adapter
                findViewById<RecyclerView>(R.id.favourites_list).adapter?.notifyDataSetChanged()
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the toolbar Up arrow is handled here, closing the screen back to its caller; other
        // items fall through to the default handling.
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
