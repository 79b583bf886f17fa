/*
 * The article page's floating action menu, holding the comment, share and text size buttons, in
 * the configured tint color.
 */
package ba.localpoint.view.article

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import ba.localpoint.utils.config.Config

import com.github.clans.fab.FloatingActionMenu

class ArticlePageFAB constructor( context: Context, attributeSet: AttributeSet ): FloatingActionMenu(context, attributeSet )
{
    init
    {
        menuButtonColorNormal = Color.parseColor( Config.UI.tintColor )
        menuButtonColorPressed = Color.parseColor( Config.UI.tintColor )
    }
}
