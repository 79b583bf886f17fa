/*
 * Exposes the article title color as a color setting: getAnyValue returns the stored TitleColor
 * preference when Config.publisher.enableUISettings is on, else Config.articleUI.titleColor, and
 * setAnyValue stores a String under TitleColor.
 */
package ba.localpoint.model.ui_settings

import android.annotation.SuppressLint
import android.content.Context
import ba.localpoint.App
import ba.localpoint.utils.config.Config

object ArticleTitleColorItem: UISettingsItem {

    var value: String
        @SuppressLint("ResourceType")
        get() =
            if(Config.publisher.enableUISettings) App.context.getSharedPreferences("publisher",
            Context.MODE_PRIVATE).getString("TitleColor", Config.articleUI.titleColor) as String
            else Config.articleUI.titleColor

        set(value) {
            // Saved whatever the flag is, so a value set while settings are off takes effect once
            // they are enabled.
            App.context.getSharedPreferences(
                "publisher",
                Context.MODE_PRIVATE
            ).edit().putString("TitleColor", value).apply()
        }

    override val title = "Title color"

    override val type = UISettingsType.COLOR

    override fun setAnyValue(newValue: Any) {
        value = newValue as String
    }

    override fun getAnyValue(): Any = value
}
