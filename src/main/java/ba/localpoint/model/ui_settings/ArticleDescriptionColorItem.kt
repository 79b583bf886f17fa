/*
 * Exposes the article description color as a color setting stored under DescriptionColor in
 * private "publisher" preferences; the stored value is read only when
 * Config.publisher.enableUISettings is on, and Config.articleUI.descriptionColor is the fallback.
 */
package ba.localpoint.model.ui_settings

import android.annotation.SuppressLint
import android.content.Context
import ba.localpoint.App
import ba.localpoint.utils.config.Config

object ArticleDescriptionColorItem: UISettingsItem {

    var value: String
        @SuppressLint("ResourceType")
        get() = if(Config.publisher.enableUISettings) App.context.getSharedPreferences("publisher",
            Context.MODE_PRIVATE).getString("DescriptionColor",
                Config.articleUI.descriptionColor) as String
        else Config.articleUI.descriptionColor

        set(value) {
            App.context.getSharedPreferences(
                "publisher",
                Context.MODE_PRIVATE
            ).edit().putString("DescriptionColor", value).apply()
        }

    override val title = "Description color"

    override val type = UISettingsType.COLOR

    override fun setAnyValue(newValue: Any) {
        // A non-String newValue throws ClassCastException, and a String is stored without checking
        // that it is a valid color.
        value = newValue as String
    }

    override fun getAnyValue(): Any = value
}
