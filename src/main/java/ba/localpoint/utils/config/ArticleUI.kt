/*
 * Wraps the article-screen styling JSON. The nested "card" object is parsed once at construction,
 * and every other property reads its key from the JSON on each access, throwing a JSONException if
 * the key is missing. Text and title sizes are the exception: a user value saved in the "shared"
 * preferences overrides the JSON default.
 */
package ba.localpoint.utils.config

import android.content.Context
import ba.localpoint.App
import org.json.JSONObject

class ArticleUI(private val jsonObject: JSONObject) {
    /**
     * Card styling, read from the "card" object on each access.
     */
    inner class CardUIConfig(private val jsonObject: JSONObject) {
        val backgroundColor: String
            get() = jsonObject.getString("backgroundColor")

        val shadowColor: String
            get() = jsonObject.getString("shadowColor")

        val cornerRadius: Int
            get() = jsonObject.getInt("cornerRadius")
    }

    //======================================================================================================================
    // Properties
    //======================================================================================================================
    val card: CardUIConfig = CardUIConfig(jsonObject.getJSONObject("card"))
    val titleColor: String
        get() = jsonObject.getString("titleColor")
    val descriptionColor: String
        get() = jsonObject.getString("descriptionColor")
    val dateColor: String
        get() = jsonObject.getString("dateColor")
    var textSize: Int
        get() {
            // The JSON value is only the fallback, but it is read on every call, so "textSize"
            // must exist in the JSON even after a user size has been saved; for example, a saved
            // 18 over a JSON 16 gives 18.
            return App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getInt("textSize", jsonObject.getInt("textSize"))
        }
        set(value) {
            App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putInt("textSize", value).apply()
        }
    var titleSize: Int
        get() {
            return App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getInt("titleSize", jsonObject.getInt("titleSize"))
        }
        set(value) {
            App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putInt("titleSize", value).apply()
        }
    val titleFont: String
        get() = jsonObject.getString("titleFont")
    val textFont: String
        get() = jsonObject.getString("textFont")
    val descriptionFont: String
        get() = jsonObject.getString("descriptionFont")
    val dateFont: String
        get() = jsonObject.getString("dateFont")
    val lineSpacing: Float
        get() = jsonObject.getDouble("line_spacing").toFloat()
}
