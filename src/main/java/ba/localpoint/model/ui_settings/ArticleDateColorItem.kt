/*
 * Exposes the article date color as a color setting: when Config.publisher.enableUISettings is on
 * it reads DateColor from private "publisher" preferences, falling back to
 * Config.articleUI.dateColor if unset, and otherwise uses that config value.
 */
package ba.localpoint.model.ui_settings

import android.annotation.SuppressLint
import android.content.Context
import ba.localpoint.App
import ba.localpoint.utils.config.Config

object ArticleDateColorItem: UISettingsItem {

    var value: String
        @SuppressLint("ResourceType")
        get() = if(Config.publisher.enableUISettings) App.context.getSharedPreferences("publisher",
            Context.MODE_PRIVATE).getString("DateColor", Config.articleUI.dateColor) as String
        else Config.articleUI.dateColor

        set(value) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            App.context.getSharedPreferences("publisher",
                Context.MODE_PRIVATE).edit().putString("DateColor", value).apply()
        }

    override val title = "Date color"

    override val type = UISettingsType.COLOR

    override fun setAnyValue(newValue: Any) {
        value = newValue as String
    }

    override fun getAnyValue(): Any = value
}
