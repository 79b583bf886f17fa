/*
 * Holds the first-name input row of a recycler list: it finds the EditText once and sets its hint
 * and visibility when the holder is created.
 */
package ba.localpoint.adapter.comment

import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.model.user.User
import ba.localpoint.utils.strings.Strings

class CreateCommentFirstNameViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textView : EditText = view.findViewById(R.id.create_comment_first_item_text)

    init {
        // Visibility is decided only here: the field is hidden whenever User already has a first
        // name and is shown otherwise.
        textView.visibility = View.VISIBLE
        if (User.firstName != null)
            textView.visibility = View.GONE
        textView.hint = Strings.first_name
    }

}
