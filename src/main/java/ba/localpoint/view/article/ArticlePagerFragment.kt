/*
 * Shows a swipeable pager of articles. newInstance puts the delegate, the starting article and the
 * list straight into fields. Those fields are written to and read back from the instance state
 * bundle, and retainInstance keeps the object alive across configuration changes. Once the
 * activity exists, the fields go to ArticlePagerViewModel, which sets up the pager adapter, and
 * the fragment registers as page listener. A selected page reports its article to the delegate,
 * and any scrolling pauses speech in the page fragment found under the tag
 * "android:switcher:<pager id>:<current item>".
 */
package ba.localpoint.view.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import ba.localpoint.R
import ba.localpoint.model.article.Article
import ba.localpoint.view_model.article.ArticlePagerViewModel
import java.util.ArrayList

class ArticlePagerFragment : Fragment(), ViewPager.OnPageChangeListener {

    // MARK: Interface
    var delegate: ArticlePagerFragmentDelegate? = null
    /**
     * Created in onActivityCreated, so it must not be touched before that callback.
     */
    private lateinit var viewModel: ArticlePagerViewModel
    private lateinit var currentArticle: Article
    private lateinit var articles: ArrayList<Article>

    // MARK: Companion
    companion object {
        // The values go into fields rather than into fragment arguments, so after the process is
        // recreated they come back only from the saved state bundle.
        fun newInstance(delegate: ArticlePagerFragmentDelegate?, currentArticle: Article, articles: ArrayList<Article>): ArticlePagerFragment {
            val articlePagerFragment = ArticlePagerFragment()
            articlePagerFragment.delegate = delegate
            articlePagerFragment.currentArticle = currentArticle
            articlePagerFragment.articles = articles
            return articlePagerFragment
        }
    }

    // MARK: Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.article_pager_fragment, container,false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the bundle is null, and the values set by newInstance stay in place.
        savedInstanceState?.getParcelable<Article>("article")?.let { currentArticle = it }
        savedInstanceState?.getParcelableArrayList<Article>("articles")?.let { articles = it }
        // A retained fragment is not destroyed on configuration change, so its fields, including
        // delegate, survive rotation.
        retainInstance = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("article", currentArticle)
        outState.putParcelableArrayList("articles", articles)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ArticlePagerViewModel::class.java)
        // The same restore happens again here; onCreate has already covered it, so it only has an
        // effect if the fields were missed there.
        savedInstanceState?.getParcelable<Article>("article")?.let { currentArticle = it }
        savedInstanceState?.getParcelableArrayList<Article>("articles")?.let { articles = it }
        setupViewModel()
    }

    // MARK: Setup ViewModel
    private fun setupViewModel() {
        viewModel.currentArticle = currentArticle
        viewModel.articles = articles
        // The view exists at this point because onActivityCreated runs after onCreateView.
        requireView().findViewById<ViewPager>(R.id.article_pager).addOnPageChangeListener(this)
        viewModel.setPagerAdapter(requireView().findViewById(R.id.article_pager), fragmentManager!!)
        // Reports articles[0] to the delegate as the first selection. An empty list throws
        // IndexOutOfBoundsException here.
        onPageSelected(0)
    }

    // MARK: OnPageChangeListener
    override fun onPageScrollStateChanged(state: Int) { }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The lookup uses the pager's current item, the page being left, not the position
        // argument. onPageScrolled fires many times during a single swipe, so pauseTTS can be
        // called repeatedly.
        val fragment = fragmentManager?.findFragmentByTag("android:switcher:" + requireView().findViewById<ViewPager>(R.id.article_pager).id.toString() + ":" + requireView().findViewById<ViewPager>(R.id.article_pager).currentItem)
        // A fragment under that tag of any type other than ArticlePageFragment throws
        // ClassCastException on this cast.
        fragment?.let {
            (fragment as ArticlePageFragment).pauseTTS()
        }
    }

    override fun onPageSelected(position: Int) {
        // The position comes from the pager, so the list must match the adapter's page order and
        // size.
        val articleAtIndex = articles[position]
        delegate?.didScrollToArticle(articleAtIndex)
    }
}
