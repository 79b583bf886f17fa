/*
 * Holds the article title font as a font setting, kept only in memory and starting as "sans-serif"
 * in each process.
 */
package ba.localpoint.model.ui_settings

object ArticleTitleFontItem: UISettingsItem {

    var value = "sans-serif"


    override val title = "Title font"

    override val type = UISettingsType.FONT

    override fun setAnyValue(newValue: Any) {
        value = newValue as String
    }

    override fun getAnyValue(): Any = value
}
