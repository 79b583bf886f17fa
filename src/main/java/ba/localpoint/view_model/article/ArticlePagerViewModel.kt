/*
 * Shows a swipeable list of articles, one ArticlePageFragment per page, opening at the article
 * whose id matches currentArticle. Both articles and currentArticle must be assigned before
 * setPagerAdapter, since they are lateinit.
 */
package ba.localpoint.view_model.article

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModel
import androidx.viewpager.widget.ViewPager
import ba.localpoint.model.article.Article
import ba.localpoint.view.article.ArticlePageFragment
import java.util.NoSuchElementException

class ArticlePagerViewModel : ViewModel(), ViewPager.OnPageChangeListener {
    lateinit var articles: ArrayList<Article>
    lateinit var currentArticle: Article

    fun setPagerAdapter(pager: ViewPager, fm: FragmentManager) {
        pager.adapter = ArticlePagerAdapter(fm)
        pager.addOnPageChangeListener(this)

        for(article in articles){
            if(article.id == currentArticle.id){
                // The pager jumps to the first article with a matching id without animating.
                pager.setCurrentItem(articles.indexOf(article), false)
                return
            }
        }
        // Reached only when no id matches; by then the adapter and listener are already attached.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Inner, so it reads the view model's articles list each time, and the pager's size and
     * contents follow that list.
     */
    private inner class ArticlePagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val article = articles[position]
            return ArticlePageFragment.newInstance(article)
        }

        override fun getCount(): Int {
            return articles.size
        }
    }
}
