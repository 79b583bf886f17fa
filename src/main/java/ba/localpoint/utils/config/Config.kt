/*
 * Builds one read-only app configuration from two bundled JSON assets, super_config.json and
 * config.json, when the object is first used. The two Gson trees are merged into a single org.json
 * object, which every getter and lazy section then reads. Scalar getters parse their key again on
 * each call, while the section wrappers are built once, on first access. The init block must
 * assign jsonObject before any member can be read.
 */
package ba.localpoint.utils.config

import ba.localpoint.App
import ba.localpoint.utils.api.APICallManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONException

object Config {

    /**
     * Each section is built from the merged object on first access; getJSONObject throws
     * JSONException if the key is absent, and because the lazy value stays uninitialized, the next
     * access tries again.
     */
    val API by lazy { API(jsonObject.getJSONObject("api")) }
    val IAP by lazy { IAPConfig(jsonObject.getJSONObject("iap")) }
    val publisher by lazy { Publisher(jsonObject.getJSONObject("publisher")) }
    val UI by lazy { UI(jsonObject.getJSONObject("ui")) }
    val epaper by lazy { Epaper(jsonObject.getJSONObject("epaper")) }
    val ArticleFrames by lazy { ArticleFrames(jsonObject.getJSONObject("article_frames")) }
    val banner by lazy { Banner(jsonObject.getJSONObject("banner")) }
    val adRotator by lazy { AdRotator(jsonObject.getJSONObject("ad_rotator")) }

    val articleUI by lazy { ArticleUI(jsonObject.getJSONObject("articleUI")) }

    private lateinit var jsonObject: org.json.JSONObject

    val configUrl:String
        get() = jsonObject.getString("config_url")

    val language:String
        get() = jsonObject.getString("language")
    val resetPasswordUrl:String
        get() = jsonObject.getString("reset_password_url").replace("{publisher}",publisher.current!!.toLowerCase())
    val isPro:Boolean
        get() = jsonObject.getBoolean("isPro")

    val enableRegistration:Boolean
        get() = jsonObject.getBoolean("enableRegistration")

    val enableLogin:Boolean
        get() = jsonObject.getBoolean("enableLogin")

    val appOnlySubscription:Boolean
    get() = jsonObject.getBoolean("appOnlySubscription")


    val digitalAccessEnabled:Boolean
        get() = jsonObject.getBoolean("digitalAccessEnabled")


    val disableDefaultTile:Boolean
        get() = jsonObject.getBoolean("disableDefaultTile")

    val yandexAPIKey:String
    /**
     * getString throws JSONException when the key is absent.
     */
    @Throws(JSONException::class)
    get() = jsonObject.getString("yandexAPIKey")

    val amplitudeAPIKey:String
    @Throws(JSONException::class)
    get() = jsonObject.getString("amplitudeAPIKey")

    val app_id:String
        @Throws(JSONException::class)
        get() = jsonObject.getString("app_id")

    val contact_website:String
        get() = jsonObject.getString("contact_website")


    init {
        // Reads each asset fully, and use closes the reader; a missing asset throws out of init,
        // so first use of Config fails.
        val superConfigStr = App.context.assets.open("super_config.json").bufferedReader().use{it.readText()}
        val configStr = App.context.assets.open("config.json").bufferedReader().use{it.readText()}

        val parser:JsonParser = JsonParser()
        val superConfigJson = parser.parse(superConfigStr).asJsonObject

        val configJson = parser.parse(configStr).asJsonObject

        // values from config.json win over super_config.json; nested objects are merged recursively
        val merged = merge(configJson,superConfigJson)
        // Serializes the Gson tree and reparses it so the getters can use the org.json API.
        jsonObject = org.json.JSONObject(merged.toString())
        updateFromServer()
    }

    private fun updateFromServer(){
        APICallManager.shared().getConfig {
        }
    }

    /**
     * Mutates json1Obj in place and returns it: {"api":{"a":1}} merged with
     * {"api":{"a":2,"b":3},"x":4} gives {"api":{"a":1,"b":3},"x":4}.
     */
    private fun merge(json1Obj:JsonObject, json2Obj:JsonObject):JsonObject{
        for(entry in json1Obj.entrySet())
        {
            val k1 = entry.key
            if(json2Obj.get(k1) == null)
                continue
            var v2 = json2Obj.get(k1)
            val v1 = entry.value
            // When either value is a scalar or an array, the value from json1Obj is kept
            // unchanged.
            if(!v2.isJsonObject || !v1.isJsonObject)
                continue
            v2 = v2.asJsonObject
            entry.setValue(merge(v1.asJsonObject,v2))
        }

        // Adds keys found only in json2Obj.
        for((k2,v2) in json2Obj.entrySet())
        {
            if(json1Obj.get(k2) == null)
                json1Obj.add(k2,v2)
        }

        return json1Obj
    }
}
