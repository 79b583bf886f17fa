/*
 * Contract for a titled group of setting items, implemented by ArticleCardSection, ConfigSection
 * and PublisherSection.
 */
package ba.localpoint.model.ui_settings

interface UISettingsSection {

    val title: String
    val items: ArrayList<UISettingsItem>
}
