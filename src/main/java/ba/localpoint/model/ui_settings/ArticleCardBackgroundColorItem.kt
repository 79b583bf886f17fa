/*
 * Exposes the article card background color as a color setting: with
 * Config.publisher.enableUISettings on, the getter reads CardBackgroundColor from private
 * "publisher" preferences, defaulting to Config.articleUI.card.backgroundColor; with it off, the
 * config value is returned directly.
 */
package ba.localpoint.model.ui_settings

import android.annotation.SuppressLint
import android.content.Context
import ba.localpoint.App
import ba.localpoint.utils.config.Config

object ArticleCardBackgroundColorItem: UISettingsItem {

    var value: String
        @SuppressLint("ResourceType")
        get() = if(Config.publisher.enableUISettings) App.context.getSharedPreferences("publisher",
            Context.MODE_PRIVATE).getString("CardBackgroundColor", Config.articleUI.card.backgroundColor) as String
        else Config.articleUI.card.backgroundColor

        set(value) {
            // The write does not check the flag, so a value saved while UI settings are off is
            // stored but ignored until they are enabled.
            App.context.getSharedPreferences("publisher",
                Context.MODE_PRIVATE).edit().putString("CardBackgroundColor", value).apply()
        }

    override val title = "Background color"

    override val type = UISettingsType.COLOR

    override fun setAnyValue(newValue: Any) {
        value = newValue as String
    }

    override fun getAnyValue(): Any = value
}
