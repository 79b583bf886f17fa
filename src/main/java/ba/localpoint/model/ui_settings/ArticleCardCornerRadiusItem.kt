/*
 * Exposes the article card corner radius as a number setting, stored as an Int under
 * CardCornerRadius in private "publisher" preferences and read from there only when
 * Config.publisher.enableUISettings is on; otherwise Config.articleUI.card.cornerRadius is used.
 */
package ba.localpoint.model.ui_settings

import android.content.Context
import ba.localpoint.App
import ba.localpoint.utils.config.Config

object ArticleCardCornerRadiusItem: UISettingsItem {

    var value: Int
        get() = if(Config.publisher.enableUISettings) App.context.getSharedPreferences("publisher",
            Context.MODE_PRIVATE).getInt("CardCornerRadius", Config.articleUI.card.cornerRadius)
        else Config.articleUI.card.cornerRadius

        set(value) {
            App.context.getSharedPreferences("publisher",
            Context.MODE_PRIVATE).edit().putInt("CardCornerRadius", value).apply()
        }

    override val title = "Corner radius"

    override val type = UISettingsType.NUMBER

    override fun setAnyValue(newValue: Any) {
        // Throws ClassCastException unless newValue is an Int.
        value = newValue as Int
    }

    override fun getAnyValue(): Any = value
}
