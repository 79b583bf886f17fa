/*
 * A TextView with white text that paints a tint-colored rectangle behind each laid-out line before
 * the text itself is drawn.
 */
package ba.localpoint.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

import ba.localpoint.utils.config.Config

class BgColorTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextView(context, attrs, defStyle) {
    init{
        this.setTextColor(Color.parseColor("#ffffff"))
    }
    // Paints a tint-colored background behind each line of text
    override fun draw(canvas: Canvas) {
        var layout = layout
        // Before layout exists there are no line bounds to paint, so only the text is drawn.
        if (layout == null) {
            super.draw(canvas)
            return
        }
        val count = layout.lineCount
        val textRect = Rect()
        val textPaint = Paint()
        textPaint.color = Color.parseColor(Config.UI.tintColor)
        var i = 0
        while (i < count) {
            textRect.top = layout.getLineTop(i)
            textRect.left = layout.getLineLeft(i).toInt()
            // The right edge is widened by 16 px beyond the line's end to leave padding after the
            // last glyph.
            textRect.right = layout.getLineRight(i).toInt() + 8 * 2
            // ++i advances the loop here. Every line except the last is shortened by the extra
            // line spacing, leaving a visible gap. For example, with spacingAdd 4.0 each rectangle
            // ends 4 px above the next line's top.
            textRect.bottom = layout.getLineBottom(i) - if (++i == count) 0 else layout.spacingAdd.toInt()
            canvas.drawRect(textRect, textPaint)
        }
        // Drawn last, so the text sits on top of the rectangles.
        super.draw(canvas)
    }

}
