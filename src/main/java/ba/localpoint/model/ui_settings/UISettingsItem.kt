/*
 * Contract for one setting: a display title, a type, and untyped get and set of its value.
 */
package ba.localpoint.model.ui_settings

interface UISettingsItem {

    val title: String
    val type: UISettingsType

    fun getAnyValue(): Any

    fun setAnyValue(newValue: Any)
}
