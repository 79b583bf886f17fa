/*
 * Supplies localized UI text by reading the configured language's JSON file from the app assets on
 * first use of the Strings object and parsing it once. Each property then returns one entry from
 * that single parsed JSONObject. App.context and Config.language must be ready before the first
 * access, because the language file is chosen at that moment.
 */
package ba.localpoint.utils.strings

import ba.localpoint.App
import ba.localpoint.utils.config.Config
import org.json.JSONObject

/**
 * Kotlin initializes this object on its first access, not at app start. If the asset is missing or
 * cannot be parsed, that first access throws, and later accesses to the object fail as well.
 */
object Strings {
    /**
     * The file name is the language code lowercased, so a Config.language of "EN" opens
     * strings/en.json. The language is read only once here, so changing Config.language later does
     * not switch the text already loaded by this object.
     */
    private val jsonObject =
        App.context.assets
            .open("strings/${Config.language.toLowerCase()}.json")
            .bufferedReader()
            .use {
                // use closes the reader whether or not parsing succeeds. The whole file is read
                // into memory as one string and handed to JSONObject, which throws JSONException
                // for malformed JSON.
                JSONObject(it.readText())
            }

    /**
     * Each getter calls getString on every access instead of caching the result. A key absent from
     * the language file throws JSONException at the call site, not at load time, so every language
     * file needs every key listed in this object.
     */
    val email: String
        get() = jsonObject.getString("email")

    val password: String
        get() = jsonObject.getString("password")

    val welcome_to: String
        get() = jsonObject.getString("welcome_to")

    val register: String
        get() = jsonObject.getString("register")

    val register_description: String
        get() = jsonObject.getString("register_description")

    val sign_in: String
        get() = jsonObject.getString("sign_in")

    val skip: String
        get() = jsonObject.getString("skip")

    val sign_in_description: String
        get() = jsonObject.getString("sign_in_description")

    val subscribe: String
        get() = jsonObject.getString("subscribe")

    val tos: String
        get() = jsonObject.getString("tos")

    val policy: String
        get() = jsonObject.getString("policy")

    val login: String
        get() = jsonObject.getString("login")

    val subscribe_warning: String
        get() = jsonObject.getString("subscribe_warning")

    val top_news: String
        get() = jsonObject.getString("top_news")

    val e_paper: String
        get() = jsonObject.getString("e_paper")

    val share: String
        get() = jsonObject.getString("share")

    val loading: String
        get() = jsonObject.getString("loading")

    val download: String
        get() = jsonObject.getString("download")

    val loading_speech: String
        get() = jsonObject.getString("loading_speech")

    val send_email: String
        get() = jsonObject.getString("send_email")

    val ui_settings: String
        get() = jsonObject.getString("ui_settings")

    val settings: String
        get() = jsonObject.getString("settings")

    val cancel: String
        get() = jsonObject.getString("cancel")

    val ok: String
        get() = jsonObject.getString("ok")

    val action_sign_in: String
        get() = jsonObject.getString("action_sign_in")

    val action_sign_in_short: String
        get() = jsonObject.getString("action_sign_in_short")

    val error_invalid_email: String
        get() = jsonObject.getString("error_invalid_email")

    val error_field_required: String
        get() = jsonObject.getString("error_field_required")

    val error_invalid_password: String
        get() = jsonObject.getString("error_invalid_password")

    val phone: String
        get() = jsonObject.getString("phone")

    val first_name: String
        get() = jsonObject.getString("first_name")

    val last_name: String
        get() = jsonObject.getString("last_name")

    val city: String
        get() = jsonObject.getString("city")

    val zip: String
        get() = jsonObject.getString("zip")

    val address: String
        get() = jsonObject.getString("address")

    val gallery: String
        get() = jsonObject.getString("gallery")

    val refresh_login: String
        get() = jsonObject.getString("refresh_login")

    val comments: String
        get() = jsonObject.getString("comments")

    val create_comment: String
        get() = jsonObject.getString("create_comment")

    val no_comments: String
        get() = jsonObject.getString("no_comments")

    val enter_comment: String
        get() = jsonObject.getString("enter_comment")

    val send_comment: String
        get() = jsonObject.getString("send_comment")

    val open: String
        get() = jsonObject.getString("open")

    val alert_no_subscription: String
        get() = jsonObject.getString("alert_no_subscription")

    /**
     * The key is the property name exactly as spelled, so the JSON files must use this same
     * spelling for the lookup to succeed.
     */
    val billing_unavaliable: String
        get() = jsonObject.getString("billing_unavaliable")

    val refresh_purchase: String
        get() = jsonObject.getString("refresh_purchase")

    val pdf_settings_title: String
        get() = jsonObject.getString("pdf_settings_title")

    val general: String
        get() = jsonObject.getString("general")

    val control_data: String
        get() = jsonObject.getString("control_data")

    val bookmarks: String
        get() = jsonObject.getString("bookmarks")

    val page: String
        get() = jsonObject.getString("page")

    val bookmark_this_edition: String
        get() = jsonObject.getString("bookmark_this_edition")

    val bookmark_all_edition: String
        get() = jsonObject.getString("bookmark_all_edition")

    val ar: String
        get() = jsonObject.getString("ar")

    val edit_menu: String
        get() = jsonObject.getString("edit_menu")

    val added: String
        get() = jsonObject.getString("added")

    val all: String
        get() = jsonObject.getString("all")

    /**
     * From here some property names are camelCase while their JSON keys stay snake_case; for
     * example, resetPassword reads "reset_password". Renaming a property therefore leaves its key
     * unchanged, and renaming a key means editing the string literal.
     */
    val resetPassword : String
        get() = jsonObject.getString("reset_password")

    val increase_text : String
        get() = jsonObject.getString("increase_text")

    val decrease_text : String
        get() = jsonObject.getString("decrease_text")

    val logout : String
        get() = jsonObject.getString("logout")

    val loginOtherAccount : String
        get() = jsonObject.getString("login_other_account")

    val noBookmarks : String
        get() = jsonObject.getString("no_bookmarks")

    val downloadMostRecentEpaper : String
        get() = jsonObject.getString("download_most_recent_epaper")

    val digital_access_info : String
        get() = jsonObject.getString("digital_access_info")

    val menu : String
        get() = jsonObject.getString("menu")

    val supportRequest : String
        get() = jsonObject.getString("support_request")

    val support : String
        get() = jsonObject.getString("support")

    val contact_redaction : String
        get() = jsonObject.getString("contact_redaction")

    val other : String
        get() = jsonObject.getString("other")

    val done : String
        get() = jsonObject.getString("done")

    val send : String
        get() = jsonObject.getString("send")

    val message : String
        get() = jsonObject.getString("message")

    val empty_fields : String
        get() = jsonObject.getString("empty_fields")

    /**
     * To add a string, add a getter shaped like this one and put the same key into every language
     * file under assets/strings, or the new getter throws for languages that lack it.
     */
    val send_failed : String
        get() = jsonObject.getString("send_failed")
}
