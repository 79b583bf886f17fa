/*
 * Applies the font file named by Config from the assets fonts folder to every such text view
 * inflated from layout XML.
 */
package ba.localpoint.view.custom

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

import ba.localpoint.App
import ba.localpoint.utils.config.Config

class CustomTextView(context: Context, attrSet: AttributeSet) : TextView(context, attrSet) {

    init {

        typeface = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)

    }

}
