/*
 * Resolves the active publisher. With "enableUISettings" off, the JSON "current" value is fixed
 * and writes are dropped. With it on, a choice saved in the "publisher" preferences overrides the
 * JSON value.
 */
package ba.localpoint.utils.config

import android.content.Context
import android.content.SharedPreferences
import ba.localpoint.App
import org.json.JSONObject

class Publisher(private val jsonObject: JSONObject) {
    var current: String
        get() {
            return if (!enableUISettings) {
                jsonObject.getString("current")
            } else {
                val context = App.context
                val sharedPreferences: SharedPreferences =
                    context.getSharedPreferences("publisher", Context.MODE_PRIVATE)
                // The JSON default is read even when a saved value exists, so "current" must be
                // present.
                sharedPreferences.getString("current_publisher", jsonObject.getString("current")) as String
            }
        }
        set(value) {
            if (enableUISettings) {
                val context = App.context
                val sharedPreferences: SharedPreferences =
                    context.getSharedPreferences("publisher", Context.MODE_PRIVATE)
                sharedPreferences.edit().putString("current_publisher", value).apply()
            }
        }
    /**
     * Copies the "all" array into a new Array on each access.
     */
    val all: Array<String>
        get() {
            val ary = jsonObject.getJSONArray("all")
            return Array(ary.length()) { i -> ary.getString(i) }
        }
    val enableUISettings: Boolean
        get() = jsonObject.getBoolean("enableUISettings")
}
