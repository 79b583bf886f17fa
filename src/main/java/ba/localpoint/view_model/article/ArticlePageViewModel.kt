/*
 * Backs one article page: it loads the article's text, builds the RecyclerView adapter and layout
 * manager, and forwards the adapter's clicks to bookmarking, speech and the gallery callback. The
 * article must be set, either directly or through fetchContentForJSON, before setupRecyclerView or
 * setupTTS, because both do nothing while it is null. Pinch zoom and the text-size buttons both
 * resize through the same adapter, and the zoom factor is stored in shared preferences so it
 * carries over between pages.
 */
package ba.localpoint.view_model.article

import android.annotation.SuppressLint
import android.content.Context
import android.view.ScaleGestureDetector
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.App
import ba.localpoint.adapter.article.ArticleRecyclerViewAdapter
import ba.localpoint.adapter.article.ArticleRecyclerViewAdapter.ArticlePageLayoutManager
import ba.localpoint.model.article.Article
import ba.localpoint.model.user.User
import ba.localpoint.repository.ArticleTextRepository
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.text_to_speech.ArticleTextToSpeechManager
import org.json.JSONObject

class ArticlePageViewModel : ViewModel() {
    /**
     * Read when the RecyclerView and speech are set up, so assigning it later does not rebuild
     * either.
     */
    var article: Article? = null
    var json: JSONObject? = null
    /**
     * Read at click time, so it can be assigned after setupRecyclerView.
     */
    var onClickGallery: (() -> Unit)? = null

    private var textToSpeechManager: ArticleTextToSpeechManager? = null


    /**
     * Both are kept so that scrolling, zoom and text size can be changed after setup.
     */
    private var layoutManager: ArticlePageLayoutManager? = null
    private var adapter: ArticleRecyclerViewAdapter? = null

    // Pinch-zoom factor, persisted in shared preferences
    private var mScaleFactor: Float
        get() = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
            .getFloat("scaleFactor", 1f)
        set(value) = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit()
            .putFloat("scaleFactor", value).apply()

    /**
     * With json null nothing is fetched and completion is never called; otherwise the fetched
     * article replaces the current one before completion runs.
     */
    fun fetchContentForJSON(completion: (Article) -> Unit){
        json?.let {
            ArticleTextRepository.fetch(it) {
                this.article = it
                completion(it)
            }
        }
    }

    /**
     * The fetched result is not passed on; completion only signals that the repository finished,
     * and it never runs when article is null.
     */
    fun fetchContent(completion: () -> Unit){
        article?.let {
            ArticleTextRepository.fetch(it) {
                completion()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupRecyclerView(recyclerView: RecyclerView, context: Context?, fragmentManager: FragmentManager, childFragmentManager: FragmentManager) {
        this.article?.let { article ->
            layoutManager = ArticlePageLayoutManager(context)
            adapter = ArticleRecyclerViewAdapter(
                article = article,
                fragmentManager = fragmentManager,
                childFragmentManager = childFragmentManager,
                onClickFavourites = {saveArticle(article)},
                onClickTTS = { playPauseTTS() },
                onClickThumbnail = {onClickGallery?.invoke()},
                onClickGallery = {onClickGallery?.invoke()}
            )
            // Starts the adapter at the last stored zoom instead of 1.
            adapter?.scaleFactor = mScaleFactor

            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            recyclerView.isNestedScrollingEnabled = false
            // Returning false lets the RecyclerView still scroll on the same touches that feed the
            // pinch detector.
            recyclerView.setOnTouchListener { _, event ->
                mScaleDetector.onTouchEvent(event)
                false
            }
        }
    }

    fun setupTTS(
        didStartLoading: () -> Unit,
        didFinishLoading: () -> Unit,
        didChangeMPState: (Boolean) -> Unit
    ){
        // Without an article no manager is made, and the play and pause methods below do nothing.
        article?.let { article ->
            textToSpeechManager = ArticleTextToSpeechManager(article)
            textToSpeechManager?.didStartLoading = {
                didStartLoading()
            }
            textToSpeechManager?.didFinishLoading = {
                didFinishLoading()
            }
            textToSpeechManager?.didChangeMPState = {
                didChangeMPState(it)
            }
        }
    }

    // Speech and its player are let go when the page is gone for good.
    override fun onCleared() {
        textToSpeechManager?.shutdown()
    }

    fun pauseTTS() {
        textToSpeechManager?.pause()
    }

    fun stopTTS() {
        textToSpeechManager?.pause()
    }

    fun playPauseTTS() {
        textToSpeechManager?.playOrPause()
    }

    // Toggles the bookmark; returns true if the article is now saved
    internal fun saveArticle(article: Article): Boolean {
        // Membership is judged by id, so another Article object with the same id counts as already
        // saved and gets removed.
        return if (User.savedArticles.firstOrNull {it.id == article.id} == null) {
            User.saveArticle(article)
            true
        } else {
            User.removeSavedArticle(article)
            false
        }
    }

    /**
     * Built when the view model is constructed, using the application context rather than a screen
     * context.
     */
    private val mScaleDetector =
        ScaleGestureDetector(App.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Each read and write of mScaleFactor goes through shared preferences; the
                // unclamped product is stored first and then replaced by the clamped value.
                mScaleFactor *= detector.scaleFactor
                // Keeps zoom within 1 to 5, e.g. a stored 4 with a pinch step of 1.5 gives 6,
                // which is stored as 5.
                mScaleFactor = Math.max(1f, Math.min(mScaleFactor, 5.0f))
                adapter?.resize(mScaleFactor)
                return true
            }
        })

    fun increaseText() {
        Config.articleUI.textSize += 2
        Config.articleUI.titleSize += 2
        // Zoom goes back to 1 on the adapter, so the new size is shown unscaled once the rows are
        // rebound.
        adapter?.scaleFactor = 1f
        adapter?.notifyDataSetChanged()

        article?.id?.let { AnalyticsTracker.trackArticleChangedFontSize(it) }
    }

    fun decreaseText() {
        // Both sizes must stay above their floors, e.g. text 16 and title 22 step down to 14 and
        // 20, after which further calls change nothing.
        if (Config.articleUI.textSize > 14 && Config.articleUI.titleSize > 20) {
            Config.articleUI.textSize -= 2
            Config.articleUI.titleSize -= 2
            adapter?.scaleFactor = 1f
            adapter?.notifyDataSetChanged()

            article?.id?.let { AnalyticsTracker.trackArticleChangedFontSize(it) }
        }
    }

    /**
     * Both the layout manager and the adapter keep their own flag, so each needs the change.
     */
    fun disableScroll() {
        layoutManager?.isScrollEnabled = false
        adapter?.isScrollEnabled = false
    }

    fun enableScroll() {
        layoutManager?.isScrollEnabled = true
        adapter?.isScrollEnabled = true
    }
}
