/*
 * The app's toolbar: an androidx Toolbar in the configured tint colour whose title uses the
 * button text colour and the font file named by Config, like the other custom views here.
 */
package ba.localpoint.view.custom

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

import ba.localpoint.App
import ba.localpoint.utils.config.Config

class CustomToolbar(context: Context, attrSet: AttributeSet) : Toolbar(context, attrSet) {

    init {
        setUI()
    }

    /**
     * Applies the configured colours, and the font to the title views already shown.
     */
    fun setUI() {
        setBackgroundColor(Color.parseColor(Config.UI.tintColor))
        setTitleTextColor(Color.parseColor(Config.UI.buttons.textColor))
        for (i in 0 until childCount) {
            (getChildAt(i) as? TextView)?.typeface =
                Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)
        }
    }
}
