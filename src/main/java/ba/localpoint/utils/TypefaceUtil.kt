package ba.localpoint.utils

import android.content.Context
import android.graphics.Typeface
import android.util.Log

object TypefaceUtil {

    private const val TAG = "TypefaceUtil"

    /**
     * Replaces one of the default typefaces of Typeface (e.g. "SERIF", "SANS_SERIF", "MONOSPACE",
     * "DEFAULT") with a font from the assets, by setting that static field through reflection. Text
     * that asks for that default family then gets the custom font. Any failure (a missing asset, an
     * unknown field name, or a runtime that refuses the change) is logged and leaves the default
     * typeface in place.
     */
    fun overrideFont(context: Context, defaultFontNameToOverride: String, customFontFileNameInAssets: String) {
        try {
            val customFontTypeface = Typeface.createFromAsset(context.assets, customFontFileNameInAssets)
            val defaultFontTypefaceField = Typeface::class.java.getDeclaredField(defaultFontNameToOverride)
            defaultFontTypefaceField.isAccessible = true
            defaultFontTypefaceField.set(null, customFontTypeface)
        } catch (e: Exception) {
            Log.e(TAG, "Can not set custom font $customFontFileNameInAssets instead of $defaultFontNameToOverride", e)
        }
    }
}
