/*
 * A text view for the article's content that does not scroll its own text, so the list around it
 * does the scrolling.
 */
package ba.localpoint.view.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class PreventScrollTextView(context: Context, attrSet: AttributeSet) : TextView(context, attrSet) {

    override fun scrollTo(x: Int, y: Int) {
    }
}
