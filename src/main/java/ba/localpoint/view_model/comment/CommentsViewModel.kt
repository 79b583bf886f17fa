/*
 * Holds one article's comments both as observable LiveData and inside the RecyclerView adapter,
 * and loads and posts them through a CommentRepository built from articleId. articleId must be
 * assigned before the first fetch or postComment, because the repository is created on first
 * access and a lateinit read fails otherwise. fetch raises isFetching, and its callback clears the
 * flag and hands the same list to the adapter and to comments.
 */
package ba.localpoint.view_model.comment

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.adapter.comment.CommentRecyclerViewAdapter
import ba.localpoint.model.comment.Comment
import ba.localpoint.repository.CommentRepository

import java.util.ArrayList

class CommentsViewModel : ViewModel() {
    /** All the comments for an article */
    val comments = MutableLiveData<ArrayList<Comment>>()

    /** Flag for the request status */
    val isFetching = MutableLiveData<Boolean>()

    private val listAdapter = CommentRecyclerViewAdapter()

    // Make sure the ID is set
    lateinit var articleId: String

    /**
     * Built once on first use, so changing articleId afterwards does not change which article the
     * repository serves.
     */
    private val repository: CommentRepository by lazy {
        CommentRepository(articleId)
    }

    init {
        comments.value = arrayListOf()
        isFetching.value = true
    }

    fun fetch() {
        this.isFetching.value = true
        this.repository.fetch { comments ->
            this.isFetching.value = false

            // The adapter gets the list directly, so a RecyclerView bound through
            // setupRecyclerView shows the comments without observing the LiveData.
            this.listAdapter.comments = comments
            this.comments.value = comments
        }
    }

    fun postComment(text: String, firstName: String, lastName: String, email: String, completion: (Boolean) -> Unit) {
        this.repository.post(text, firstName, lastName, email) {
            completion(it)
        }
    }

    fun setupRecyclerView(recyclerView: RecyclerView, context: Context) {
        recyclerView.adapter = listAdapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }
}
