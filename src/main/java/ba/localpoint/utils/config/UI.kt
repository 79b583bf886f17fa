/*
 * Wraps the app-wide UI JSON. The "master_detail" and "buttons" objects are parsed once at
 * construction, so a missing one throws then. The remaining flags, colours and font are read from
 * the JSON on every access.
 */
package ba.localpoint.utils.config

import org.json.JSONObject

class UI(private val jsonObject: JSONObject) {
    inner class MasterDetailConfig(private val jsonObject: JSONObject) {
        val enable: Boolean
            get() = jsonObject.getBoolean("enable")
        /**
         * Read from "master_width" as a Double with no range check here.
         */
        val masterWidth: Double
            get() = jsonObject.getDouble("master_width")
    }

    inner class Buttons(private val jsonObject: JSONObject) {
        val backgroundColor: String
            get() = jsonObject.getString("backgroundColor")
        val textColor: String
            get() = jsonObject.getString("textColor")
        val cornerRadius: Int
            get() = jsonObject.getInt("cornerRadius")
    }

    //======================================================================================================================
    // Properties
    //======================================================================================================================
    val masterDetail: MasterDetailConfig = MasterDetailConfig(jsonObject.getJSONObject("master_detail"))
    val buttons: Buttons = Buttons(jsonObject.getJSONObject("buttons"))
    val tintColor: String
        get() = jsonObject.getString("tintColor")
    val font: String
        get() = jsonObject.getString("font")
    /**
     * Both feature flags are read with getBoolean, which throws when the key is missing rather
     * than defaulting to false.
     */
    val enableMenuEdit: Boolean
        get() = jsonObject.getBoolean("enableMenuEdit")
    val enableComments: Boolean
        get() = jsonObject.getBoolean("enableComments")

}
