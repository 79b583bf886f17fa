/*
 * Groups the card background color and corner radius items under the "Article Card" title.
 */
package ba.localpoint.model.ui_settings

class ArticleCardSection: UISettingsSection {

    override val title = "Article Card"

    override val items by lazy {
        arrayListOf<UISettingsItem>(
            ArticleCardBackgroundColorItem,
            ArticleCardCornerRadiusItem
        )
    }
}
