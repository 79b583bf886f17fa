/*
 * Exposes the current publisher as a publisher setting by reading and writing
 * Config.publisher.current directly, with no preferences storage and no enableUISettings check.
 */
package ba.localpoint.model.ui_settings

import android.annotation.SuppressLint
import ba.localpoint.utils.config.Config

object CurrentPublisherItem: UISettingsItem {

    var value: String
        @SuppressLint("ResourceType")
        get() = Config.publisher.current

        set(value) {
            Config.publisher.current = value
        }

    override val title = "Current"

    override val type = UISettingsType.PUBLISHER

    override fun setAnyValue(newValue: Any) {
        value = newValue as String
    }

    override fun getAnyValue(): Any = value
}
