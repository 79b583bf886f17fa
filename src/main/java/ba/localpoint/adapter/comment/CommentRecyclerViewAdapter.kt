/*
 * Lists comments in a RecyclerView, one comment_item row per entry showing text, username and
 * date. comments is a public mutable list that the adapter reads on every count and bind. After
 * the owner replaces or edits it, the rows only refresh once the adapter is notified.
 */
package ba.localpoint.adapter.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.model.comment.Comment
import ba.localpoint.utils.config.Config
import ba.localpoint.view.custom.CustomTextView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class CommentRecyclerViewAdapter : RecyclerView.Adapter<CommentRecyclerViewAdapter.CommentItemViewHolder>() {

    var comments: ArrayList<Comment> = ArrayList()

    override fun onBindViewHolder(holder: CommentItemViewHolder, position: Int) {
        val comment = comments[position]
        holder.setComment(comment)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false)
        return CommentItemViewHolder(view)
    }

    inner class CommentItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        private val commentText: CustomTextView = view.findViewById(R.id.comment_text)
        private val commentUsername: CustomTextView = view.findViewById(R.id.comment_username)
        private val commentDate: CustomTextView = view.findViewById(R.id.comment_date)

        fun setComment(comment: Comment) {
            commentText.text = comment.text
            commentUsername.text = comment.username
            // The date shows day, full month name in the Config.language locale, and year, with no
            // time. Because the formatter is built on each bind, a language change shows up on the
            // next bind.
            val formatter = SimpleDateFormat("dd MMMM yyyy", Locale(Config.language))
            commentDate.text = formatter.format(comment.date)
        }
    }

}
