/*
 * Shows one article, web page or JSON article inside a container, with a toolbar and a banner.
 * onCreate reads the intent extras and records a read, or a blocked read when a pro article meets
 * a non-pro user. It applies the e-paper UI for frame articles and adds the content fragment only
 * on first creation, because the fragment manager restores it after recreation. setFragment uses
 * the first source present, in the order article, url, json.
 */
package ba.localpoint.view.article

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import ba.localpoint.R
import ba.localpoint.model.article.Article
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.view.custom.BannerView
import ba.localpoint.view.custom.BannerViewPresenter
import ba.localpoint.view.web.WebViewFragment

import org.json.JSONObject

class ArticleActivity : AppCompatActivity(),
        BannerViewPresenter {

    private var article: Article? = null
    private var url: String? = null
    private var json: JSONObject? = null
    private var openedFromFrame: Boolean = false
    private var category: String = ""

    /**
     * Only forwards to the BannerViewPresenter implementation.
     */
    override fun loadBanner(activity: Activity, bannerView: BannerView, bannerViewContainer: FrameLayout) {
        super.loadBanner(activity, bannerView, bannerViewContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.article_activity)
        val toolbar = findViewById<Toolbar>(R.id.article_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        article = intent.getParcelableExtra("article")
        openedFromFrame = intent.getBooleanExtra("openedFromFrame", false)
        intent.getStringExtra("category")?.run { category = this }

        // Analytics fire only when the article, its id and its title are all non-null. A pro value
        // of the string "1" marks paid content.
        article?.let { article ->
            article.id?.let { id ->
                article.title?.let { title ->
                    if (article.pro == "1" && !User.isPro())
                        AnalyticsTracker.trackArticleReadBlocked(articleId = id, articleTitle = title)
                    else AnalyticsTracker.trackArticleRead(id, title, openedFromFrame, category)
                }
            }
        }

        // This checks the parcelled article's own flag, not the openedFromFrame intent extra. It
        // runs before setFragment so the fragment receives the changed ui.
        if (article?.openedFromFrame == true) {
            article?.ui = Article.ArticleUI.from(value = Config.epaper.ui)
        }

        url = intent.getStringExtra("url")

        intent.getStringExtra("json")?.run {
            json = JSONObject(this)
        }

        if (savedInstanceState == null) {
            setFragment()
        }

        loadBanner(this, findViewById(R.id.article_bannerView), findViewById(R.id.article_bannerView_container))
        article?.let { article ->
            article.id?.let { id ->
                AnalyticsTracker.trackScreenView(javaClass.simpleName, hashMapOf("id" to id))
            }
        }
    }

    /**
     * commitNow applies the replacement synchronously. If none of the three sources is set, the
     * container stays empty.
     */
    private fun setFragment() {
        article?.let { article ->
            val fragment = ArticlePageFragment.newInstance(article)
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, "FRAGMENT").commitNow()
            return
        }

        url?.let { url ->
            val fragment = WebViewFragment.newInstance(url)
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, "FRAGMENT").commitNow()
            return
        }

        json?.let { json ->
            val fragment = ArticlePageFragment.newInstance(json)
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, "FRAGMENT").commitNow()
            return
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes the activity, but the method still returns the superclass result rather than
        // true.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
