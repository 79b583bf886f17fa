/*
 * Styles a button at inflation from the shared Config UI values: a rounded background shape filled
 * with the configured color, the configured text color, horizontal padding, the configured asset
 * font and single-line text.
 */
package ba.localpoint.view.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.Button

import ba.localpoint.App
import ba.localpoint.utils.config.Config

class CustomButton(context: Context, attrSet: AttributeSet) : Button(context, attrSet) {

    init {

        val shape = GradientDrawable()
        shape.cornerRadius = Config.UI.buttons.cornerRadius.toFloat()
        // From Lollipop the fill is set as a ColorStateList, while earlier versions take a plain
        // color int through setColor; both use the same parsed color string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shape.color = ColorStateList.valueOf(Color.parseColor(Config.UI.buttons.backgroundColor))
        }
        else {
            shape.setColor(Color.parseColor(Config.UI.buttons.backgroundColor))
        }
        // Replacing the background drops any background given in the layout XML.
        background = shape

        setTextColor(Color.parseColor(Config.UI.buttons.textColor))

        setPadding(16, 0, 16, 0)
        setTypeface(Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font) )
        isSingleLine = true

    }

}
