/*
 * Groups the article title and description color items under the "Article" title; the list is
 * built on first access.
 */
package ba.localpoint.model.ui_settings

class ConfigSection: UISettingsSection {
    override val title = "Article"

    override val items by lazy {
        arrayListOf<UISettingsItem>(
            ArticleTitleColorItem,
            ArticleDescriptionColorItem)
    }
}
