/*
 * A floating action button that uses the configured tint color for both its normal and pressed
 * states and shows the localized comments label.
 */
package ba.localpoint.view.article

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings

import com.github.clans.fab.FloatingActionButton

class ArticleCommentFAB constructor( context: Context, attributeSet: AttributeSet ): FloatingActionButton(context, attributeSet )
{
    init
    {
        colorNormal = Color.parseColor( Config.UI.tintColor )
        colorPressed = Color.parseColor( Config.UI.tintColor )
        labelText = Strings.comments
    }
}
