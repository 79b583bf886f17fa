/*
 * Builds a comment form as a RecyclerView whose rows are text fields. Every user gets first name
 * and last name. Logged-out users then get an email field and a comment field, while logged-in
 * users get only a comment field at position 2. Each position is its own view type, so
 * onCreateViewHolder picks the layout per row and onBindViewHolder attaches a TextWatcher that
 * forwards every edit to the matching onEdit callback. getItemCount, onCreateViewHolder and
 * onBindViewHolder each read User.isLoggedIn, so rows follow its value at the time of each call.
 */
package ba.localpoint.adapter.comment

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.model.user.User

class CommentCreateRecyclerViewAdapter
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Each callback receives the field's whole current text on every change, not just the edited
    // part. A change made while the callback is null is dropped.
    var onEditFirstName: ((String) -> Unit)? = null
    var onEditLastName: ((String) -> Unit)? = null
    var onEditEmail: ((String) -> Unit)? = null
    var onEditComment: ((String) -> Unit)? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder only comes back to its own row, so its watcher from the first bind stays.
        if (holder.itemView.tag != null) return
        // The tag only marks the holder as already wired. Nothing reads its value beyond the null
        // check above.
        holder.itemView.tag = position
        when (position) {
            0 -> {
                (holder as CreateCommentFirstNameViewHolder).textView.addTextChangedListener(object :
                        TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    // The ?: Unit keeps this expression body typed as Unit when no callback is
                    // set.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                            onEditFirstName?.invoke(s.toString()) ?: Unit

                })
            }

            1 -> {
                (holder as CreateCommentLastNameViewHolder).textView.addTextChangedListener(object :
                        TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                            onEditLastName?.invoke(s.toString()) ?: Unit

                })
            }

            else -> {
                // Positions 2 and up land here. Logged in, position 2 is the comment field. Logged
                // out, position 2 is email and position 3 falls to the last branch, the comment
                // field.
                when {
                    User.isLoggedIn -> (holder as CreateCommentDescriptionViewHolder).textView.addTextChangedListener(
                            object : TextWatcher {
                                override fun afterTextChanged(s: Editable?) {
                                }

                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                                }

                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                                        onEditComment?.invoke(s.toString()) ?: Unit

                            })

                    position == 2 -> (holder as CreateCommentEmailViewHolder).textView.addTextChangedListener(object :
                            TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                                onEditEmail?.invoke(s.toString()) ?: Unit

                    })

                    else -> (holder as CreateCommentDescriptionViewHolder).textView.addTextChangedListener(object :
                            TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                                onEditComment?.invoke(s.toString()) ?: Unit

                    })
                }
            }
        }
    }

    // Three rows when logged in (first, last, comment) and four otherwise, with email added before
    // comment.
    override fun getItemCount(): Int = when {
        User.isLoggedIn -> 3
        else -> 4
    }

    // viewType equals the position, so these branches mirror those in onBindViewHolder. The holder
    // casts there succeed only while both choose the same kind for each position.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.create_comment_first_name_item, parent, false)
            CreateCommentFirstNameViewHolder(view)
        }
        1 -> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.create_comment_last_name_item, parent, false)
            CreateCommentLastNameViewHolder(view)
        }
        else -> when {
            User.isLoggedIn -> {
                // The comment field reuses the support request description layout, and its holder
                // replaces the hint.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.support_request_description_item, parent, false)
                CreateCommentDescriptionViewHolder(view)
            }
            viewType == 2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.support_request_email_item, parent, false)
                CreateCommentEmailViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.support_request_description_item, parent, false)
                CreateCommentDescriptionViewHolder(view)
            }
        }
    }

    // Returning the position makes every row its own type, so a holder is only recycled into the
    // same row, which the tag check in onBindViewHolder relies on.
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
