/*
 * Floating action button that takes the configured tint colour for both normal and pressed states
 * and shows the localized increase-text label. Its only constructor is the context-and-attributes
 * one used when inflating from layout XML, and Color.parseColor rejects a tint string it cannot
 * parse.
 */
package ba.localpoint.view.article

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings

import com.github.clans.fab.FloatingActionButton

import org.json.JSONException

class ArticleIncreaseTextFAB: FloatingActionButton {

    @Throws(JSONException::class)
    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        setColorNormal(Color.parseColor(Config.UI.tintColor))
        setColorPressed(Color.parseColor(Config.UI.tintColor))
        labelText = Strings.increase_text
    }
}
