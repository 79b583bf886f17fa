/*
 * Holds the email input row of a recycler list: it finds the EditText once, when the holder is
 * created, and sets its hint there.
 */
package ba.localpoint.adapter.comment

import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.utils.strings.Strings

class CreateCommentEmailViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textView : EditText = view.findViewById(R.id.editText_support_request_email)

    init {
        textView.hint = Strings.email
    }

}
