/*
 * Lets settings list rows report a tapped item to a listener.
 */
package ba.localpoint.view_model.ui_settings

import ba.localpoint.model.ui_settings.UISettingsItem

interface UISettingsAdapterDelegate {
    fun didClick(item: UISettingsItem)
}
