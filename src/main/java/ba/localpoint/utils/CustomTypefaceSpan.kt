package ba.localpoint.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Applies a Typeface to a span of text, for Android versions before P, where TypefaceSpan takes
 * only a family name. A null typeface leaves the text as it is. When the text asks for bold or
 * italic and the typeface has no such style, the style is faked, as the framework does.
 */
class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

    override fun updateDrawState(paint: TextPaint) {
        apply(paint)
    }

    override fun updateMeasureState(paint: TextPaint) {
        apply(paint)
    }

    private fun apply(paint: Paint) {
        val newTypeface = typeface ?: return
        val oldStyle = paint.typeface?.style ?: Typeface.NORMAL
        val missingStyle = oldStyle and newTypeface.style.inv()

        if ((missingStyle and Typeface.BOLD) != 0)
            paint.isFakeBoldText = true
        if ((missingStyle and Typeface.ITALIC) != 0)
            paint.textSkewX = -0.25f

        paint.typeface = newTypeface
    }
}
