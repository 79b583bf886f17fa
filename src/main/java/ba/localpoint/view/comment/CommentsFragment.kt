/*
 * Shows one article's comments through a CommentsViewModel. The view model fills the RecyclerView,
 * and this fragment watches the comment list and the fetching flag to refresh the adapter and
 * switch the empty-state text and progress bar. The article id and status are set by newInstance,
 * saved in onSaveInstanceState and read back in onActivityCreated, which happens before
 * setArticleId and fetch use the id. A floating button opens CreateCommentActivity for the same
 * article unless the status is READONLY.
 */
package ba.localpoint.view.comment

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.model.article.ArticleCommentsStatus
import ba.localpoint.model.comment.Comment
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomTextView
import ba.localpoint.view_model.comment.CommentsViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CommentsFragment : Fragment()
{
    
    /**
     * Empty until newInstance or saved state sets it; the view model fetches for this id and the
     * create button passes it on.
     */
    var articleId = ""
    
    /**
     * Only decides whether the create button is shown, in the when at the end of
     * onActivityCreated.
     */
    var commentStatus = ArticleCommentsStatus.DISABLED
    
    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View
    {
        return inflater.inflate(R.layout.comments_fragment, container, false)
    }
    
    private lateinit var viewModel : CommentsViewModel
    override fun onActivityCreated(savedInstanceState : Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        
        // Scoped to this fragment, so the same view model and its loaded comments outlive
        // configuration changes as long as the fragment does.
        viewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        
        // Runs after onCreateView, so requireView is valid; the adapter is attached before any
        // observer calls refreshList.
        setupRecyclerView()
        
        // A fragment recreated by the framework is built with the no-argument constructor, so the
        // fields set by newInstance are lost; they come back here from the bundle written in
        // onSaveInstanceState.
        savedInstanceState?.let {
            articleId = it.getString("articleId")!!
            commentStatus = ArticleCommentsStatus.from(it.getInt("commentStatus"))
        }
        
        viewModel.articleId = articleId
        
        viewModel.comments.observe(this, Observer<ArrayList<Comment>>
        {
            refreshList()
        })
        
        // A null value changes nothing; true hides the empty text so it never sits under the
        // spinner, and false only hides the spinner, leaving the empty text to refreshList.
        viewModel.isFetching.observe(this, Observer<Boolean> {
            if (it == true) {
                requireView().findViewById<CustomTextView>(R.id.no_comments_text).visibility = View.GONE
                requireView().findViewById<ProgressBar>(R.id.comments_progress_bar).visibility = View.VISIBLE
            }
            else if (it == false) {
                requireView().findViewById<ProgressBar>(R.id.comments_progress_bar).visibility = View.GONE
            }
        })
        
        // Runs on every onActivityCreated, including after recreation, with the id restored above.
        viewModel.fetch()
        
        with(requireView().findViewById<FloatingActionButton>(R.id.create_comment_fab)) {
            setOnClickListener {
                val intent = Intent(activity, CreateCommentActivity::class.java)
                intent.putExtra("articleId", articleId)
                activity?.startActivity(intent)
            }
            // The same Config.UI.tintColor string tints both this button and the progress bar
            // below.
            backgroundTintList = ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
        }
        
        
        //Support versions below 5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<ProgressBar>(R.id.comments_progress_bar).indeterminateTintList = ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
        }
        else {
            with(requireView().findViewById<ProgressBar>(R.id.comments_progress_bar)) {
                val wrapDrawable = DrawableCompat.wrap(indeterminateDrawable)
                DrawableCompat.setTint(wrapDrawable, Color.parseColor(Config.UI.tintColor))
                indeterminateDrawable = wrapDrawable
            }
        }
        
        // Only READONLY hides the button; every other status, DISABLED included, shows it.
        when(commentStatus) {
            ArticleCommentsStatus.READONLY -> {
                requireView().findViewById<FloatingActionButton>(R.id.create_comment_fab).hide()
            }
            else -> { requireView().findViewById<FloatingActionButton>(R.id.create_comment_fab).show() }
        }
        
        
    }
    
    /**
     * Runs on each change of the comment list: a non-empty list hides the empty text, an empty one
     * shows it with the localized no-comments string, and a null value leaves it as it is.
     */
    private fun refreshList()
    {
        requireView().findViewById<RecyclerView>(R.id.comments_list).adapter?.notifyDataSetChanged()
        if(viewModel.comments.value?.isEmpty() == false) {
            requireView().findViewById<CustomTextView>(R.id.no_comments_text).visibility = View.GONE
        }
        else if(viewModel.comments.value?.isEmpty() == true)
        {
            requireView().findViewById<CustomTextView>(R.id.no_comments_text).visibility = View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.no_comments_text).text = Strings.no_comments
        }
    }
    
    /**
     * The view model owns the adapter and layout setup; this only hands it the list view and
     * context.
     */
    private fun setupRecyclerView()
    {
        val view = requireView().findViewById<RecyclerView>(R.id.comments_list)
        val context = requireContext()
    
        viewModel.setupRecyclerView(view, context)
    }
    
    /**
     * Writes both fields under the keys that onActivityCreated reads back, the status as its int
     * value.
     */
    override fun onSaveInstanceState(outState : Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putString("articleId", articleId)
        outState.putInt("commentStatus", commentStatus.value)
    }
    
    /**
     * The view model's adapter outlives this view, so the list lets go of it here.
     */
    override fun onDestroyView()
    {
        requireView().findViewById<RecyclerView>(R.id.comments_list).adapter = null
        super.onDestroyView()
    }
    
    companion object
    {
        
        // Sets the fields directly instead of through fragment arguments, which is why
        // onSaveInstanceState must persist them.
        fun newInstance(articleId : String, commentStatus : ArticleCommentsStatus) : CommentsFragment
        {
            return CommentsFragment().apply {
                this.articleId = articleId
                this.commentStatus = commentStatus
            }
        }

    }
}
