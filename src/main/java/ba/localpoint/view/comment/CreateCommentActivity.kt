/*
 * Collects a comment plus the author's name and e-mail for one article and posts it through
 * CommentsViewModel. The list adapter reports every edit back through four callbacks, which update
 * the activity's fields and call invalidateOptionsMenu. That makes onPrepareOptionsMenu run again,
 * so the send item is only enabled while the comment text and the e-mail are both non-blank.
 * Tapping send shows a progress overlay and calls the view model. The activity closes only when
 * the view model's completion callback runs.
 */
package ba.localpoint.view.comment

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.comment.CommentCreateRecyclerViewAdapter
import ba.localpoint.model.user.User
import ba.localpoint.utils.CustomTypefaceSpan
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomToolbar
import ba.localpoint.view_model.comment.CommentsViewModel

import com.bigkoo.svprogresshud.SVProgressHUD

class CreateCommentActivity : AppCompatActivity() {

    private lateinit var viewModel: CommentsViewModel
    var articleId = ""
    private var loadingView: SVProgressHUD? = null
    val adapter = CommentCreateRecyclerViewAdapter()
    var commentText = ""
    /**
     * Read once when the activity is created and possibly null. A null name is sent as an empty
     * string in postComment.
     */
    var firstName: String? = User.firstName
    var lastName: String? = User.lastName
    var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_comment)
        setSupportActionBar(findViewById<CustomToolbar>(R.id.post_comment_toolbar))
        // The launching intent must carry an "articleId" string extra, otherwise this line throws
        // and the activity fails to start.
        articleId = intent.extras!!.getString("articleId")!!
        if (User.isLoggedIn) {
            // A logged-in user starts with the e-mail filled in, so typing a comment alone is
            // enough to enable sending.
            email = User.email
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val actionBarTitle = SpannableString(Strings.comments)
        // The TypefaceSpan(Typeface) constructor exists only from API 28, so older devices use
        // CustomTypefaceSpan with the same asset font instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            actionBarTitle.setSpan(
                TypefaceSpan(Typeface.createFromAsset(App.context.assets,"fonts/${Config.UI.font}")),
                0,
                actionBarTitle.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else {
            actionBarTitle.setSpan(
                CustomTypefaceSpan(Typeface.createFromAsset(App.context.assets,"fonts/${Config.UI.font}")),
                0,
                actionBarTitle.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        supportActionBar?.setTitle(actionBarTitle)

        viewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        // The article id must reach the view model before postComment is called, so it is set here
        // during creation.
        viewModel.articleId = articleId

        findViewById<RecyclerView>(R.id.comment_post_list).layoutManager = LinearLayoutManager(this)
        adapter.onEditComment = {
            commentText = it
            // Re-runs onPrepareOptionsMenu, which recomputes whether the send item is enabled from
            // the updated fields.
            invalidateOptionsMenu()
        }
        adapter.onEditEmail = {
            email = it
            invalidateOptionsMenu()
        }
        adapter.onEditFirstName = {
            firstName = it
            invalidateOptionsMenu()
        }
        adapter.onEditLastName = {
            lastName = it
            invalidateOptionsMenu()
        }
        findViewById<RecyclerView>(R.id.comment_post_list).adapter = adapter
        // Listeners are attached before the adapter is set, so no edit made in a bound row can be
        // missed.
        findViewById<RecyclerView>(R.id.comment_post_list).adapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.send_comment -> {
                postComment()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.create_comment, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val send = SpannableString(Strings.send)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            send.setSpan(
                TypefaceSpan(Typeface.createFromAsset(App.context.assets,"fonts/${Config.UI.font}")),
                0,
                send.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else {
            send.setSpan(
                CustomTypefaceSpan(Typeface.createFromAsset(App.context.assets,"fonts/${Config.UI.font}")),
                0,
                send.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        // The styled title is rebuilt and reapplied on every prepare pass, which each edit
        // callback triggers.
        menu?.findItem(R.id.send_comment)?.title = send
        // Sending is only possible once a comment and an e-mail have been entered
        menu?.findItem(R.id.send_comment)?.isEnabled = !commentText.isBlank() && !email.isBlank()

        return super.onPrepareOptionsMenu(menu)
    }

    private fun postComment() {
        // A send already under way has its overlay up; another tap sends nothing more.
        if (loadingView != null) return
        // The field keeps the overlay so the completion callback can dismiss it.
        loadingView = SVProgressHUD(this)
        loadingView?.show()
        // Empty strings replace null names. The overlay stays visible and the screen stays open
        // until this callback runs.
        viewModel.postComment(commentText, firstName ?: "", lastName ?: "", email) {
            loadingView?.dismiss()
            finish()
        }
    }
}
