/*
 * Kinds of setting; each item reports one of these as its type.
 */
package ba.localpoint.model.ui_settings

enum class UISettingsType {
    COLOR,
    NUMBER,
    FONT,
    PUBLISHER
}
