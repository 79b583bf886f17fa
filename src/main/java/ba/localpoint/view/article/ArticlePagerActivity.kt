/*
 * Hosts the article pager. It reads the opened article and the full list from the launching
 * intent, sets up a toolbar with up navigation and no title, and installs an ArticlePagerFragment
 * only on first creation, with itself as delegate on every creation. After that it loads the
 * banner through the BannerViewPresenter implementation, on every creation.
 */
package ba.localpoint.view.article

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ba.localpoint.R
import ba.localpoint.model.article.Article
import ba.localpoint.view.custom.BannerView
import ba.localpoint.view.custom.BannerViewPresenter
import java.util.ArrayList

class ArticlePagerActivity : AppCompatActivity(), ArticlePagerFragmentDelegate, BannerViewPresenter {

    lateinit var article: Article
    lateinit var articles: ArrayList<Article>

    override fun loadBanner(activity: Activity, bannerView: BannerView, bannerViewContainer: FrameLayout) {
        super.loadBanner(activity, bannerView, bannerViewContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.article_activity)

        val toolbar = findViewById<Toolbar>(R.id.article_toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)

        // Both extras must be present under these exact keys, because they are assigned to
        // non-null lateinit properties.
        article = intent.getParcelableExtra("article")
        articles = intent.getParcelableArrayListExtra("articles")

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy in the container; the restored one reports to this activity.
        if (savedInstanceState == null) { setFragment() }
        else { (supportFragmentManager.findFragmentByTag("FRAGMENT") as? ArticlePagerFragment)?.delegate = this }
        loadBanner(this, findViewById(R.id.article_bannerView), findViewById(R.id.article_bannerView_container))
    }

    private fun setFragment() {
        val delegate: ArticlePagerFragmentDelegate = this
        val fragment = ArticlePagerFragment.newInstance(delegate, article, articles)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment, "FRAGMENT")
            .commitNow()
        // newInstance already set the delegate; it is assigned again once the synchronous commit
        // has finished.
        fragment.delegate = delegate
    }

    override fun didScrollToArticle(article: Article) {
    }
}
