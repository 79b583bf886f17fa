/*
 * Holds the comment field of the create-comment form and sets its hint from Strings.comments when
 * the holder is created.
 */
package ba.localpoint.adapter.comment

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.utils.strings.Strings

class CreateCommentDescriptionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textView: EditText = view.findViewById(R.id.editText_support_request_description)

    init {
        textView.hint = Strings.comments
    }
}
