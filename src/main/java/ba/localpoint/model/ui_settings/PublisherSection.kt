/*
 * Groups only the current publisher item under the "Publisher" title.
 */
package ba.localpoint.model.ui_settings

class PublisherSection: UISettingsSection {

    override val title = "Publisher"

    override val items by lazy { arrayListOf<UISettingsItem>(CurrentPublisherItem) }

}
