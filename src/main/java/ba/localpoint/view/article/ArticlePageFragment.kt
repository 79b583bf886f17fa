/*
 * Shows one article in a list with text-to-speech, text sizing, sharing, comments and a gallery.
 * It hides pro articles behind a subscription popup for users who are not pro. A fragment comes
 * from one of two newInstance factories, with either an Article or a JSONObject. onActivityCreated
 * hands that to ArticlePageViewModel, wires its callbacks and starts a fetch that ends in
 * refreshContent, which rebuilds the list, speech callbacks, title, popup and FAB state. The popup
 * is a child IAPPopupFragment under a fixed tag; login results return through onActivityResult,
 * and pause and stop halt speech.
 */
package ba.localpoint.view.article

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.adapter.article.ArticleRecyclerViewAdapter
import ba.localpoint.model.article.Article
import ba.localpoint.model.article.ArticleCommentsStatus
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.article_gallery.ArticleGalleryActivity
import ba.localpoint.view.comment.CommentsActivity
import ba.localpoint.view.iap.IAPActivity
import ba.localpoint.view.iap.IAPPopupFragment
import ba.localpoint.view.iap.NoSubscriptionsException
import ba.localpoint.view.login.LoginActivity
import ba.localpoint.view_model.article.ArticlePageViewModel
import ba.localpoint.view_model.login.LoginViewModel
import ba.localpoint.view_model.support.SupportRequestViewModel

import com.bigkoo.svprogresshud.SVProgressHUD
import com.bigkoo.svprogresshud.SVProgressHUD.SVProgressHUDMaskType

import org.json.JSONObject

/**
 * Article page fragment.
 */
class ArticlePageFragment : Fragment() {

    /**
     * Set by newInstance(article), by the JSON fetch callback or from saved state; while it is
     * null, the article-driven helpers such as share, openComments and setupFAB do nothing with
     * it.
     */
    private var article: Article? = null
    /**
     * Non-null only for a fragment built from JSON; its presence makes onActivityCreated fetch
     * through fetchContentForJSON instead of fetchContent.
     */
    private var json: JSONObject? = null
    private lateinit var viewModel: ArticlePageViewModel
    private lateinit var supportRequestViewModel: SupportRequestViewModel
    /**
     * Its onStart, onError and onFinish callbacks are assigned in onActivityCreated, and refresh()
     * is called from the popup's login action when the user is already logged in.
     */
    lateinit var loginViewModel: LoginViewModel
    /**
     * A new HUD is assigned each time login or speech loading starts, so each dismiss call acts on
     * whichever HUD was created last.
     */
    var loadingView: SVProgressHUD? = null

    /**
     * @inheritdoc.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.article_fragment, container, false)
    }

    /**
     * @inheritdoc.
     */

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // All three view models come from ViewModelProviders.of(this), so they are scoped to this
        // fragment and outlive configuration changes.
        viewModel = ViewModelProviders.of(this).get(ArticlePageViewModel::class.java)
        supportRequestViewModel = ViewModelProviders.of(this).get(SupportRequestViewModel::class.java)
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        loginViewModel.onStart = {
            loadingView = SVProgressHUD(activity)
            loadingView?.show()
        }

        loginViewModel.onError = { errorMessage, error ->
            loadingView?.dismiss()
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
            supportRequestViewModel.sendOnError(errorMessage, error)
        }

        // After a login refresh, content reloads only when it succeeded and User.isPro reports
        // true; any other outcome opens LoginActivity with request code 0, whose RESULT_OK later
        // tries to remove the popup.
        loginViewModel.onFinish = { success ->
            loadingView?.dismiss()

            User.isPro { pro ->
                if (success && pro) {
                    refreshContent()
                } else {
                    activity?.let {
                        val intent = Intent(it, LoginActivity::class.java)
                        startActivityForResult(intent, 0)
                    }
                }
            }
        }

        // The article and, for a fragment built from JSON, the JSON are restored here.
        if (savedInstanceState != null) {
            article = savedInstanceState.getParcelable("article")
            // The JSON was saved as a string, so it is parsed again here; a missing key leaves
            // json null.
            json = savedInstanceState.getString("json")?.let { JSONObject(it) }
        }

        // The view model must hold the article or JSON before setupRecyclerView and the fetches
        // below read them.
        viewModel.article = article
        viewModel.json = json
        viewModel.setupRecyclerView(view!!.findViewById(R.id.article_container_list), context, activity!!.supportFragmentManager, childFragmentManager)
        // The first lambda shows a HUD with the loading-speech status, the second dismisses it,
        // and the third receives isPlaying to sync the list adapter and the bottom bar's
        // play/pause image.
        viewModel.setupTTS(
            {
                loadingView = SVProgressHUD(activity!!)
                loadingView?.showWithStatus(Strings.loading_speech, SVProgressHUDMaskType.ClearCancel)
            }, {
                loadingView?.dismissImmediately()
            }, { isPlaying ->
                val recyclerView = view!!.findViewById<RecyclerView>(R.id.article_container_list)
                // The cast relies on setupRecyclerView having installed an
                // ArticleRecyclerViewAdapter; notifyDataSetChanged rebinds every row so each sees
                // the new ttsIsPlaying flag.
                val adapter = recyclerView.adapter as ArticleRecyclerViewAdapter
                adapter.ttsIsPlaying = isPlaying
                adapter.notifyDataSetChanged()
                view!!.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar).switchTTSPlayPauseButtonImage(isPlaying)
        })

        if (viewModel.json != null) {
            // The JSON path learns the article only after fetching. It copies the article into
            // both the view model and this fragment before refreshing and rechecking the popup,
            // which reads article.pro.
            viewModel.fetchContentForJSON { article ->
                viewModel.article = article
                this.article = article
                refreshContent()
                setupSubscriptionPopup()
            }
        } else {
            viewModel.fetchContent { refreshContent() }
        }

        viewModel.onClickGallery = {
            openGallery()
        }

        setHasOptionsMenu(true)
        // These run right after the fetch starts and use whatever article is already set; on the
        // JSON path article is still null, so popup and FAB state wait for the fetch callback.
        setupSubscriptionPopup()
        setupFAB()
        setupBottomBar()
    }

    /**
     * The options menu item selection callback (see: Android app bar).
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the app bar's home item has an action, finishing the activity, yet true is returned
        // for every item.
        when (item.itemId) {
            android.R.id.home -> {
                close()
            }
        }

        return true
    }

    /**
     * Pause text to speech.
     */
    fun pauseTTS() {
        // The HUD is dismissed immediately so no loading indicator stays up while speech is
        // paused.
        loadingView?.dismissImmediately()
        viewModel.pauseTTS()
    }

    /**
     * Stop text to speech.
     */
    private fun stopTTS() {
        loadingView?.dismissImmediately()
        viewModel.stopTTS()
    }

    /**
     * Setup subscription popup.
     */
    private fun setupSubscriptionPopup() {
        // Only articles whose pro field equals the string "1" are gated, and for those the popup
        // is shown unless User.isPro reports true. The change runs through runOnUiThread and is
        // skipped when there is no activity.
        article?.let { article ->
            when (article.pro) {
                "1" -> {
                    User.isPro { isPro ->
                        activity?.runOnUiThread {
                            if (!isPro) {
                                addSubscriptionPopupAndDisableScroll()
                            } else {
                                removeSubscriptionPopupAndEnableScroll()
                            }
                        }
                    }
                }
                else -> {
                    // Even here removal still depends on User.isPro inside
                    // removeSubscriptionPopupAndEnableScroll.
                    removeSubscriptionPopupAndEnableScroll()
                }
            }
        }
    }


    /**
     * Setup bottom bar.
     */
    private fun setupBottomBar() {
        // Bottom bar buttons route to the same handlers as the FAB actions, so both controls stay
        // in step.
        view!!.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar).decreaseTextButton.setOnClickListener { decreaseText() }
        view!!.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar).increaseTextButton.setOnClickListener { increaseText() }
        view!!.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar).ttsPlayPauseButton.setOnClickListener { playPauseTTS() }
        view!!.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar).commentsButton.setOnClickListener { openComments() }
    }

    /**
     * Setup FAB.
     */
    private fun setupFAB() {
        // The comment FAB is hidden and disabled only for DISABLED status and shown for every
        // other status; with a null article it keeps its layout state.
        article?.let { article ->
            when (article.hasComments) {
                ArticleCommentsStatus.DISABLED -> {
                    view!!.findViewById<ArticleCommentFAB>(R.id.comment_fab).isEnabled = false

                    view!!.findViewById<ArticleCommentFAB>(R.id.comment_fab).visibility = View.GONE
                }
                else -> {
                    view!!.findViewById<ArticleCommentFAB>(R.id.comment_fab).isEnabled = true
                    view!!.findViewById<ArticleCommentFAB>(R.id.comment_fab).visibility = View.VISIBLE
                }
            }
        }

        view!!.findViewById<ArticleCommentFAB>(R.id.comment_fab).setOnClickListener {
            // The article FAB menu is closed before leaving for comments, and likewise before the
            // share chooser below.
            view!!.findViewById<ArticlePageFAB>(R.id.article_fab).close(false)
            openComments()
        }

        view!!.findViewById<ArticleShareFAB>(R.id.share_fab).setOnClickListener {
            view!!.findViewById<ArticlePageFAB>(R.id.article_fab).close(false)
            share()
        }

        view!!.findViewById<ArticleIncreaseTextFAB>(R.id.increase_text_fab).setOnClickListener {
            increaseText()
        }

        view!!.findViewById<ArticleDecreaseTextFAB>(R.id.decrease_text_fab).setOnClickListener {
            decreaseText()
        }
    }

    /**
     * Toggle text to speech and track the listen.
     */
    private fun playPauseTTS() {
        // The listen is tracked on every tap, whether it plays or pauses, and only when the
        // article has both an id and a title.
        article?.let { article ->
            article.id?.let { id ->
                article.title?.let { title ->
                    AnalyticsTracker.trackArticleListen(id, title)
                }
            }
        }

        viewModel.playPauseTTS()
    }

    /**
     * Increase the article text size.
     */
    private fun increaseText() {
        viewModel.increaseText()
    }

    /**
     * Decrease the article text size.
     */
    private fun decreaseText() {
        viewModel.decreaseText()
    }

    /**
     * Share the article URL and track the share.
     */
    private fun share() {
        // Nothing is shared without a shareUrl, but the second block tracks a share whenever an id
        // exists, since it runs independently of the first.
        article?.let { article ->
            article.shareUrl?.let { shareUrl ->
                ShareCompat.IntentBuilder.from(activity!!)
                    .setType("text/plain")
                    .setText(shareUrl)
                    .startChooser()
            }
        }

        article?.let {  article ->
            article.id?.let {
                AnalyticsTracker.trackArticleShared(it)
            }
        }
    }

    /**
     * Open the article comments.
     */
    private fun openComments() {
        article?.let { article ->
            val intent = Intent(context, CommentsActivity::class.java)
            // CommentsActivity receives the article id and the comment status's value under these
            // two extra keys.
            intent.putExtra("articleId", article.id)
            intent.putExtra("articleCommentStatus", article.hasComments.value)
            startActivity(intent)
        }
    }

    /**
     * Open the article gallery.
     */
    private fun openGallery() {
        article?.let { article ->
            val intent = Intent(context, ArticleGalleryActivity::class.java)
            // The article travels whole as a Parcelable extra, so the gallery gets all of its
            // fields.
            intent.putExtra("article", article as Parcelable)
            activity?.startActivity(intent)
        }
    }

    /**
     * Close the activity and fragment.
     */
    private fun close() {
        activity?.finish()
    }

    /**
     * @inheritdoc.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Both fields are written so either construction path can be rebuilt; json is written as
        // its string form, or null for an article-built fragment.
        outState.putParcelable("article", article)
        outState.putString("json", json?.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebuild the article list and controls for the loaded content.
     */
    internal fun refreshContent() {
        // Fetch callbacks can arrive after the fragment is detached, and returning early keeps
        // activity!! and childFragmentManager from being used then.
        if (!isAdded) {
            return
        }

        view?.findViewById<RecyclerView>(R.id.article_container_list)?.let {
            viewModel.setupRecyclerView(it, context, activity!!.supportFragmentManager, childFragmentManager)
        }

        // These are the same callbacks as in onActivityCreated, except the dismiss is posted with
        // runOnUiThread and the list lookup is null-safe, so a missing view is skipped.
        viewModel.setupTTS(
            {
                loadingView = SVProgressHUD(activity!!)
                loadingView?.showWithStatus(Strings.loading_speech, SVProgressHUDMaskType.ClearCancel)
            }, {
                activity?.runOnUiThread {
                    loadingView?.dismissImmediately()
                }
            }, { isPlaying ->
                view?.findViewById<RecyclerView>(R.id.article_container_list)?.let { recyclerView ->
                    val adapter = recyclerView.adapter as ArticleRecyclerViewAdapter
                    adapter.ttsIsPlaying = isPlaying
                    adapter.notifyDataSetChanged()
                    view!!.findViewById<ArticlePageBottomView>(R.id.article_bottom_bar).switchTTSPlayPauseButtonImage(isPlaying)
                }
        })

        viewModel.onClickGallery = {
            openGallery()
        }

        view?.findViewById<RecyclerView>(R.id.article_container_list)?.let {
            it.adapter?.notifyDataSetChanged()
        }

        // The activity title follows the loaded article; a null article sets a null title.
        activity?.title = article?.title
        setupSubscriptionPopup()
        setupFAB()
    }

    /**
     * @inheritdoc.
     */
    override fun onResume() {
        super.onResume()

        // Pro status may have changed while another screen was open, so it is rechecked on resume;
        // only the removal case is handled here.
        User.isPro { isPro ->
            if (isPro) {
                removeSubscriptionPopupAndEnableScroll()
            }
        }

        view!!.findViewById<RecyclerView>(R.id.article_container_list).let {
            it.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * @inheritdoc.
     */
    override fun onPause() {
        super.onPause()

        pauseTTS()
    }

    /**
     * @inheritdoc.
     */
    override fun onStop() {
        super.onStop()

        // Leaving the screen stops speech entirely, while onPause only pauses it.
        stopTTS()
    }

    /**
     * Add subscription popup and disable scrolling.
     */
    internal fun addSubscriptionPopupAndDisableScroll() {
        // The tag check keeps repeated calls from stacking popups; scroll is disabled whether or
        // not a new popup was added.
        if (childFragmentManager.findFragmentByTag("SUBSCRIPTION_POPUP") == null) {
            IAPPopupFragment.newInstance().also {
                // A user who is not logged in goes to LoginActivity with request code 0; a
                // logged-in user gets a login refresh, whose onFinish reloads content or reopens
                // login.
                it.onLogin = {
                    val isLoggedIn = User.isLoggedIn

                    if (!isLoggedIn) {
                        val intent = Intent(activity, LoginActivity::class.java)
                        startActivityForResult(intent, 0)
                    } else if (isLoggedIn) {
                        loginViewModel.refresh()
                    }
                }

                it.onSubscribe = {
                    try {
                        // IAPActivity.show is given this fragment, and a NoSubscriptionsException
                        // from it is caught here, leaving the popup in place.
                        IAPActivity.show(this)
                    } catch (noSubscriptionsException: NoSubscriptionsException) {
                        // TODO: Handle exception properly.
                    }
                }

                // commitNow applies the transaction synchronously, so a later findFragmentByTag
                // already sees the popup.
                childFragmentManager.beginTransaction()
                        .replace(R.id.subscription_popup_frame, it, "SUBSCRIPTION_POPUP")
                        .commitNow()
            }
        }

        viewModel.disableScroll()
    }

    /**
     * Remove subscription popup and enable scrolling.
     */
    internal fun removeSubscriptionPopupAndEnableScroll() {
        // Removing the popup and re-enabling scroll both happen only when User.isPro reports true;
        // otherwise both stay as they are.
        User.isPro { isPro ->
            if (isPro) {
                childFragmentManager.findFragmentByTag("SUBSCRIPTION_POPUP")?.let {
                    childFragmentManager.beginTransaction().remove(it).commitNow()
                }

                viewModel.enableScroll()
            }
        }
    }

    /**
     * Update subscription popup.
     */
    private fun updateSubscriptionPopup() {
        // This asks an existing popup to set itself up again and does nothing when no popup is
        // attached.
        childFragmentManager.findFragmentByTag("SUBSCRIPTION_POPUP")?.let {
            if (it is IAPPopupFragment) {
                it.setup()
            }
        }
    }

    /**
     * @inheritdoc.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Worked cases: request 0 or 1 with RESULT_OK removes the popup if the user is now pro;
        // request 0 with result code 1 refreshes the popup; every other pair is ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    0 -> removeSubscriptionPopupAndEnableScroll()
                    1 -> removeSubscriptionPopupAndEnableScroll()
                }
            }
            1 -> {
                if (requestCode == 0) {
                    updateSubscriptionPopup()
                }
            }
        }
    }

    companion object {
        /**
         * New instance of the fragment.
         *
         * @param article an article to fetch.
         *
         * @return the new instance.
         */
        fun newInstance(article: Article): ArticlePageFragment {
            // The article is set directly on the instance rather than in arguments;
            // onSaveInstanceState carries it across recreation.
            return ArticlePageFragment().also {
                it.article = article
            }
        }

        /**
         * New instance of the fragment.
         *
         * @param json an JSON to fetch.
         *
         * @return the new instance.
         */
        fun newInstance(json: JSONObject): ArticlePageFragment {
            // The JSON is held in a field and survives recreation through onSaveInstanceState.
            return ArticlePageFragment().also {
                it.json = json
            }
        }
    }
}
