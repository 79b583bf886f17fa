/*
 * Gives a button the configured asset font, horizontal padding and single-line text, but keeps its
 * default background and text color.
 */
package ba.localpoint.view.custom

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.Button

import ba.localpoint.App
import ba.localpoint.utils.config.Config

class CustomTextButton(context: Context, attrSet: AttributeSet) : Button(context, attrSet) {

    init {

        setPadding(16, 0, 16, 0)
        typeface = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)
        isSingleLine = true

    }

}
