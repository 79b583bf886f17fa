/*
 * Sends each app event to three analytics services: YandexMetrica, Amplitude, and Firebase
 * Analytics through the shared analytics instance. Each track method builds a separate payload for
 * each service: a map for YandexMetrica, a JSONObject made from a map for Amplitude, and a Bundle
 * for Firebase. Keys and value types can therefore differ between services for the same event.
 * YandexMetrica and Amplitude calls sit in try blocks that swallow any Exception, but Firebase
 * calls do not, so a Firebase failure can reach the caller and skip any service called after it.
 * The time-spent methods convert milliseconds to seconds, pick a bracket from a fixed ladder and
 * report both the bracket label and the time.
 */
package ba.localpoint.utils.analytics

import android.os.Bundle
import ba.localpoint.App
import ba.localpoint.model.user.User
import ba.localpoint.view.iap.IAPActivity
import com.amplitude.api.Amplitude
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.metrica.YandexMetrica
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

object AnalyticsTracker {

    /**
     * Created on first access to AnalyticsTracker, because members of a Kotlin object initialize
     * with the object, so App.context has to be usable before the first track call. Every method
     * logs its Firebase event through this one instance.
     */
    private val analytics = FirebaseAnalytics.getInstance(App.context)

    /**
     * Reads User.email and both expiration dates when called, so the payloads carry whatever User
     * holds at that moment.
     */
    fun trackLogout() {
        val event = HashMap<String, Any?>()
        val now = Date()
        // SimpleDateFormat formats in the device's default time zone, so the same instant can
        // produce different strings on different devices. A new formatter is built on every call,
        // so none is shared between threads.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        event["logoutDate"] = formatter.format(now)
        event["email"] = User.email
        // When the date is null the key is left out of the map entirely rather than sent with a
        // null value; the same holds for iapExpiration on the next line.
        User.expirationDate?.let { event["proExpiration"] = formatter.format(it) }
        User.iapExpirationDate?.let { event["iapExpiration"] = formatter.format(it) }
        // The Exception is swallowed here, so a YandexMetrica failure still lets Amplitude and
        // Firebase receive the event.
        try { YandexMetrica.reportEvent("logout", event) } catch (ex: Exception) { }
        try {
            // The map is typed Any?, so User.email goes in as it is. The JSONObject is built
            // inside the try, so a failure while building it is dropped along with a logging
            // failure.
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("logout", amplitudeEvent)
        } catch (ex: Exception) { }

        val firebaseEvent = Bundle()
        firebaseEvent.putString("email", User.email)
        // Formats a second Date rather than now, so the Firebase logoutDate comes from a slightly
        // later instant than the one sent to the other two services.
        firebaseEvent.putString("logoutDate", formatter.format(Date()))
        // value repeats the email, so Firebase receives the address under two parameter names.
        firebaseEvent.putString("value", User.email)
        User.expirationDate?.let { firebaseEvent.putString("proExpiration", formatter.format(it)) }
        User.iapExpirationDate?.let { firebaseEvent.putString("iapExpiration", formatter.format(it)) }
        // This call is not wrapped in a try, so an exception here propagates to the caller after
        // YandexMetrica and Amplitude have already been sent the event.
        analytics.logEvent("logout", firebaseEvent)
    }

    /**
     * Sends the raw error message to all three services, and Firebase gets it twice, under
     * errorMessage and value. Unlike trackLogout, Firebase is logged before Amplitude, so a
     * Firebase exception would skip the Amplitude event.
     */
    fun trackErrorSupportRequest(email: String, errorMessage: String) {
        val event = HashMap<String, Any>()
        event["email"] = email
        event["errorMessage"] = errorMessage
        try { YandexMetrica.reportEvent("error_support_request", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("email", email)
        firebaseEvent.putString("errorMessage", errorMessage)
        firebaseEvent.putString("value", errorMessage)
        analytics.logEvent("error_support_request", firebaseEvent)
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("error_support_request", amplitudeEvent)
        } catch (ex: Exception) { }

    }

    /**
     * Uses the same three-way pattern with a single type field. Firebase runs between
     * YandexMetrica and Amplitude, so an exception from it skips Amplitude.
     */
    fun trackSupportRequest(type: String) {
        val event = HashMap<String, Any>()
        event["type"] = type
        try { YandexMetrica.reportEvent("support_request", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("type", type)
        firebaseEvent.putString("value", type)
        analytics.logEvent("support_request", firebaseEvent)
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("support_request", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * The Firebase value holds the articleId rather than the title. YandexMetrica and Amplitude
     * receive both fields from the same map.
     */
    fun trackArticleSaved(articleId: String, articleTitle: String) {
        val event = HashMap<String, Any>()
        event["articleId"] = articleId
        event["articleTitle"] = articleTitle
        try { YandexMetrica.reportEvent("article_saved", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("articleTitle", articleTitle)
        firebaseEvent.putString("articleId", articleId)
        firebaseEvent.putString("value", articleId)
        analytics.logEvent("article_saved", firebaseEvent)
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("article_saved", amplitudeEvent)
        } catch (ex: Exception) { }
    }


    /**
     * Reports a saved epaper by id only. As above, the unguarded Firebase call sits before
     * Amplitude.
     */
    fun trackEpaperSaved(epaperId: String) {
        val event = HashMap<String, Any>()
        event["epaperId"] = epaperId
        try { YandexMetrica.reportEvent("epaper_saved", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("epaperId", epaperId)
        firebaseEvent.putString("value", epaperId)
        analytics.logEvent("epaper_saved", firebaseEvent)
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("epaper_saved", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Page viewing
    fun trackScreenView(screenName: String, content: HashMap<String, String>) {
        // Uses screenName itself as the YandexMetrica key, with content as its nested value, so
        // each screen appears as a distinct attribute of one screenViewed event. Amplitude instead
        // gets a flat screenName field and none of the content map.
        val event = HashMap<String, Any>()
        event[screenName] = content
        try { YandexMetrica.reportEvent("screenViewed", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", screenName)
        try {
            val amplitudeEvent = JSONObject(hashMapOf("screenName" to screenName).toMap())
            Amplitude.getInstance().logEvent("screenViewed", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Ad viewing
    fun trackAdAction(adAction: AdAction, id: String) {
        // YandexMetrica keys the action by id, so an id "banner1" with action value v becomes
        // {"banner1": v}. Firebase and Amplitude send id and action as two separate fields.
        val event = HashMap<String, Any>()
        event[id] = adAction.value
        try { YandexMetrica.reportEvent("adAction", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("id", id)
        firebaseEvent.putString("value", adAction.value)
        analytics.logEvent("adAction", firebaseEvent)
        try {
            val amplitudeEvent = JSONObject(hashMapOf("id" to id, "adAction" to adAction.value).toMap())
            Amplitude.getInstance().logEvent("adAction", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Time spent
    fun trackTimeSpentOnArticle(articleId: String, articleTitle: String, timeMillis: Double) {
        // Divides by 1000 to get seconds. timeMillis is a Double here, while the other time
        // methods take a Long.
        val time: Double = timeMillis / 1000.0
        // Stays 0.0 to 0.0 when no branch matches. That happens only for a negative time or NaN,
        // which are then labelled "0.0-0.0".
        var time_bracket = Pair(0.0, 0.0)
        // The ranges are closed and neighbours share endpoints, but when takes the first matching
        // branch, so a boundary value falls into the lower bracket: 3.0 s gives "1.0-3.0", not
        // "3.0-4.0". As another example, 2500 ms becomes 2.5 s with label "1.0-3.0". Anything from
        // 600 s up, including infinity, collapses to 600.0 to 600.0.
        when (time) {
            in 0.0..1.0 -> time_bracket = Pair(0.0, 1.0)
            in 1.0..3.0 -> time_bracket = Pair(1.0, 3.0)
            in 3.0..4.0 -> time_bracket = Pair(3.0, 4.0)
            in 4.0..6.0 -> time_bracket = Pair(4.0, 6.0)
            in 6.0..10.0 -> time_bracket = Pair(6.0, 10.0)
            in 10.0..15.0 -> time_bracket = Pair(10.0, 15.0)
            in 15.0..20.0 -> time_bracket = Pair(15.0, 20.0)
            in 20.0..25.0 -> time_bracket = Pair(20.0, 25.0)
            in 25.0..30.0 -> time_bracket = Pair(25.0, 30.0)
            in 30.0..40.0 -> time_bracket = Pair(30.0, 40.0)
            in 40.0..50.0 -> time_bracket = Pair(40.0, 50.0)
            in 50.0..60.0 -> time_bracket = Pair(50.0, 60.0)
            in 60.0..80.0 -> time_bracket = Pair(60.0, 80.0)
            in 80.0..100.0 -> time_bracket = Pair(80.0, 100.0)
            in 100.0..120.0 -> time_bracket = Pair(100.0, 120.0)
            in 120.0..150.0 -> time_bracket = Pair(120.0, 150.0)
            in 150.0..180.0 -> time_bracket = Pair(150.0, 180.0)
            in 180.0..210.0 -> time_bracket = Pair(180.0, 210.0)
            in 210.0..240.0 -> time_bracket = Pair(210.0, 240.0)
            in 240.0..300.0 -> time_bracket = Pair(240.0, 300.0)
            in 300.0..360.0 -> time_bracket = Pair(300.0, 360.0)
            in 360.0..420.0 -> time_bracket = Pair(360.0, 420.0)
            in 420.0..480.0 -> time_bracket = Pair(420.0, 480.0)
            in 480.0..540.0 -> time_bracket = Pair(480.0, 540.0)
            in 540.0..600.0 -> time_bracket = Pair(540.0, 600.0)
            in 600.0..Double.POSITIVE_INFINITY -> time_bracket = Pair(600.0, 600.0)
        }

        val event = HashMap<String, Any>()
        // Double's toString keeps the ".0", so labels read like "10.0-15.0". The same string is
        // rebuilt for every payload below.
        event["all"] = "${time_bracket.first}-${time_bracket.second}"
        // Above 5 s the time is truncated to whole seconds; at or below 5 s it keeps its fraction.
        // So 7.8 s is sent as 7, and 4.2 s as 4.2. Only YandexMetrica gets this value, while
        // Firebase and Amplitude get the full Double.
        val reportedTime: Number = if (time > 5) time.toInt() else time
        // Nests "title id", then the bracket label, then the time. A 12.3 s read of "News" with id
        // 42 becomes {"News 42": {"10.0-15.0": 12}}.
        event["by_article"] =  hashMapOf(Pair("$articleTitle $articleId", hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))))
        try { YandexMetrica.reportEvent("article_time_spent", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("title", articleTitle)
        firebaseEvent.putString("articleId", articleId)
        firebaseEvent.putDouble("time", time)
        // The same seconds value goes out both as time and as value.
        firebaseEvent.putDouble("value", time)
        firebaseEvent.putString("time_bracket", "${time_bracket.first}-${time_bracket.second}")
        analytics.logEvent("article_time_spent", firebaseEvent)
        try {
            val amplitudeEvent =
                JSONObject(
                    hashMapOf(
                        "title" to articleTitle,
                        "articleId" to articleId,
                        "time" to time,
                        "time_bracket" to "${time_bracket.first}-${time_bracket.second}"
                    ).toMap()
                )
            Amplitude.getInstance().logEvent("article_time_spent", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Uses the same ladder and 5 s truncation as trackTimeSpentOnArticle, but for an article
     * opened from an epaper. YandexMetrica files it as epaper_article_time_spent, while Firebase
     * and Amplitude log it under article_time_spent, where only the extra editionName field
     * separates it from the plain article event.
     */
    fun trackTimeSpentOnArticleFromEpaper(articleId: String, articleTitle: String, timeMillis: Long, editionName: String) {
        var time: Double = timeMillis.toDouble()
        time /= 1000.0
        var time_bracket = Pair(0.0, 0.0)
        // The first branch wins here too: exactly 1.0 s is labelled "0.0-1.0", and 600 s or more
        // is labelled "600.0-600.0".
        when (time) {
            in 0.0..1.0 -> time_bracket = Pair(0.0, 1.0)
            in 1.0..3.0 -> time_bracket = Pair(1.0, 3.0)
            in 3.0..4.0 -> time_bracket = Pair(3.0, 4.0)
            in 4.0..6.0 -> time_bracket = Pair(4.0, 6.0)
            in 6.0..10.0 -> time_bracket = Pair(6.0, 10.0)
            in 10.0..15.0 -> time_bracket = Pair(10.0, 15.0)
            in 15.0..20.0 -> time_bracket = Pair(15.0, 20.0)
            in 20.0..25.0 -> time_bracket = Pair(20.0, 25.0)
            in 25.0..30.0 -> time_bracket = Pair(25.0, 30.0)
            in 30.0..40.0 -> time_bracket = Pair(30.0, 40.0)
            in 40.0..50.0 -> time_bracket = Pair(40.0, 50.0)
            in 50.0..60.0 -> time_bracket = Pair(50.0, 60.0)
            in 60.0..80.0 -> time_bracket = Pair(60.0, 80.0)
            in 80.0..100.0 -> time_bracket = Pair(80.0, 100.0)
            in 100.0..120.0 -> time_bracket = Pair(100.0, 120.0)
            in 120.0..150.0 -> time_bracket = Pair(120.0, 150.0)
            in 150.0..180.0 -> time_bracket = Pair(150.0, 180.0)
            in 180.0..210.0 -> time_bracket = Pair(180.0, 210.0)
            in 210.0..240.0 -> time_bracket = Pair(210.0, 240.0)
            in 240.0..300.0 -> time_bracket = Pair(240.0, 300.0)
            in 300.0..360.0 -> time_bracket = Pair(300.0, 360.0)
            in 360.0..420.0 -> time_bracket = Pair(360.0, 420.0)
            in 420.0..480.0 -> time_bracket = Pair(420.0, 480.0)
            in 480.0..540.0 -> time_bracket = Pair(480.0, 540.0)
            in 540.0..600.0 -> time_bracket = Pair(540.0, 600.0)
            in 600.0..Double.POSITIVE_INFINITY -> time_bracket = Pair(600.0, 600.0)
        }

        val event = HashMap<String, Any>()
        event["all"] = "${time_bracket.first}-${time_bracket.second}"
        val reportedTime: Number = if (time > 5) time.toInt() else time
        // by_edition groups by edition only, while by_edition_by_article puts articleId between
        // edition and bracket. For example, 5.5 s on article "a1" of "Morning" gives {"Morning":
        // {"a1": {"4.0-6.0": 5}}}.
        event["by_edition"] =  hashMapOf(Pair(editionName, hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))))
        event["by_edition_by_article"] = hashMapOf(Pair(editionName, hashMapOf(Pair(articleId, hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))))))
        try { YandexMetrica.reportEvent("epaper_article_time_spent", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("title", articleTitle)
        firebaseEvent.putString("articleId", articleId)
        firebaseEvent.putDouble("time", time)
        firebaseEvent.putDouble("value", time)
        firebaseEvent.putString("editionName", editionName)
        firebaseEvent.putString("time_bracket", "${time_bracket.first}-${time_bracket.second}")
        // The event name matches trackTimeSpentOnArticle, so Firebase counts both kinds of reading
        // under one event.
        analytics.logEvent("article_time_spent", firebaseEvent)
        try {
            val amplitudeEvent =
                JSONObject(
                    hashMapOf(
                        "title" to articleTitle,
                        "articleId" to articleId,
                        "time" to time,
                        "editionName" to editionName,
                        "time_bracket" to "${time_bracket.first}-${time_bracket.second}"
                    ).toMap()
                )
            Amplitude.getInstance().logEvent("article_time_spent", amplitudeEvent)
        } catch (ex: Exception) { }
    }


    //Actions
    fun trackArticleChangedFontSize(articleId: String) {
        // Here, and in each method from this one through trackSubscriptionScreen, Firebase is
        // logged first and unguarded. An exception from it therefore skips both the YandexMetrica
        // and the Amplitude event.
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", articleId)
        analytics.logEvent("changeFontSize", firebaseEvent)
        val event = HashMap<String, Any>()
        event["articleId"] = articleId
        try { YandexMetrica.reportEvent("changeFontSize", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("changeFontSize", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Reports a share with the article id as the Firebase value and as the articleId field
     * elsewhere.
     */
    fun trackArticleShared(articleId: String) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", articleId)
        analytics.logEvent("share", firebaseEvent)
        val event = HashMap<String, Any>()
        event["articleId"] = articleId
        try { YandexMetrica.reportEvent("share", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("share", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * The YandexMetrica and Amplitude payload has one Article key joining title and bracketed id,
     * such as "Title [42]", while Firebase gets only the id.
     */
    fun trackArticleListen(articleId: String, articleTitle: String) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", articleId)
        analytics.logEvent("listen", firebaseEvent)
        val event = HashMap<String, Any>()
        event["Article"] = "$articleTitle [$articleId]"
        try { YandexMetrica.reportEvent("listen", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("listen", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Builds a base Article key plus keys that depend on where the article was opened, so one read
     * can be broken down by source. Firebase receives only the id.
     */
    fun trackArticleRead(articleId: String, articleTitle: String, openedFromPDF: Boolean, category: String) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", articleId)
        analytics.logEvent("read", firebaseEvent)
        val event = HashMap<String, Any>()
        event["Article"] = "$articleTitle [$articleId]"
        if (openedFromPDF) {
            event["Article (from Epaper)"] = "$articleTitle [$articleId]"
        } else {
            event["Article (from news list)"] = "$articleTitle [$articleId]"
            // The category becomes part of the key name, so each distinct category creates its own
            // attribute key, such as "Article (from category [Sport])".
            event["Article (from category [$category])"] = "$articleTitle [$articleId]"
        }
        try { YandexMetrica.reportEvent("read", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("read", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Has the same shape as the base read payload, with no source keys added.
     */
    fun trackArticleReadBlocked(articleId: String, articleTitle: String) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", articleId)
        analytics.logEvent("read_blocked", firebaseEvent)
        val event = HashMap<String, Any>()
        event["Article"] = "$articleTitle [$articleId]"
        try { YandexMetrica.reportEvent("read_blocked", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("read_blocked", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * The Firebase value carries only the title; type reaches just YandexMetrica and Amplitude.
     */
    fun trackMenuClick(type: String, title: String) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", title)
        analytics.logEvent("menu_click", firebaseEvent)
        val event = HashMap<String, Any>()
        event["type"] = type
        event["title"] = title
        try { YandexMetrica.reportEvent("menu_click", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("menu_click", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Epaper reading
    fun trackPDFEditionRead(editionName: String) {
        // Reports an edition being opened, with the edition name as the only field.
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", editionName)
        analytics.logEvent("epaper_read_edition", firebaseEvent)
        val event = HashMap<String, Any>()
        event["editionName"] = editionName
        try { YandexMetrica.reportEvent("epaper_read_edition", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("epaper_read_edition", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    fun trackPDFPageRead(editionName: String, pageNumber: Int) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("editionName", editionName)
        // Adds one before reporting, so an argument of 0 is sent as page "1". Every payload
        // carries this shifted number as a String.
        val pageNumberInt = pageNumber + 1
        firebaseEvent.putString("pageNumber", pageNumberInt.toString())
        analytics.logEvent("EpaperPageRead", firebaseEvent)
        val event = HashMap<String, Any>()
        event["editionName"] = editionName
        event["pageNumber"] = pageNumberInt.toString()
        try { YandexMetrica.reportEvent("EpaperPageRead", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("EpaperPageRead", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * by_edition maps the edition to the article label. by_page nests edition, then page plus one
     * as a String, then the label, so page 0 of "Morning" with article "T" and id 7 gives
     * {"Morning": {"1": "T [7]"}}. Firebase only gets edition and id.
     */
    fun trackPDFArticleRead(editionName: String, articleId: String, articleTitle: String, pageNumber: Int) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("editionName", editionName)
        firebaseEvent.putString("articleId", articleId)
        analytics.logEvent("epaper_article_read", firebaseEvent)
        val event = HashMap<String, Any>()
        event["articleTitle"] = "$articleTitle [$articleId]"
        event["by_edition"] = hashMapOf(Pair(editionName, "$articleTitle [$articleId]"))
        event["by_page"] = hashMapOf(Pair(editionName, hashMapOf(Pair((pageNumber+1).toString(), "$articleTitle [$articleId]"))))
        event["articleId"] = articleId
        try { YandexMetrica.reportEvent("epaper_article_read", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("epaper_article_read", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Getting status
    fun trackStatus() {
        // Calls User.isPro() separately for Firebase and for the other two services, and sends
        // "true" or "false" as a String rather than a Boolean.
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", if (User.isPro()) "true" else "false")
        analytics.logEvent("subscribed", firebaseEvent)
        val event = HashMap<String, Any>()
        event["subscribed"] = if (User.isPro()) "true" else "false"
        try { YandexMetrica.reportEvent("subscribed", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("subscribed", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Register - registration attempt
    fun trackRegister(success: Boolean) {
        // The Boolean is turned into the strings "success" or "failed" in every payload.
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", if (success) "success" else "failed")
        analytics.logEvent("register", firebaseEvent)
        val event = HashMap<String, Any>()
        event["success"] = if (success) "success" else "failed"
        try { YandexMetrica.reportEvent("register", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("register", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Login - login attempt
    fun trackLogin(success: Boolean) {
        // Applies the same success or failed mapping to a login attempt.
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", if (success) "success" else "failed")
        analytics.logEvent("login", firebaseEvent)
        val event = HashMap<String, Any>()
        event["success"] = if (success) "success" else "failed"
        try { YandexMetrica.reportEvent("login", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("login", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    //Purchases
    fun trackDailyPassPurchase() {
        // Sends User.email read at call time; the map is typed Any? so the email goes in as it is.
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", User.email)
        analytics.logEvent("daily_pass_purchase", firebaseEvent)
        val event = HashMap<String, Any?>()
        event["email"] = User.email
        try { YandexMetrica.reportEvent("daily_pass_purchase", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("daily_pass_purchase", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Reports an epaper purchase keyed by epaperId; the map type allows null even though the
     * argument is non-null.
     */
    fun trackEpaperPurchase(epaperId: String) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", epaperId)
        analytics.logEvent("epaper_purchase", firebaseEvent)
        val event = HashMap<String, Any?>()
        event["epaperId"] = epaperId
        try { YandexMetrica.reportEvent("epaper_purchase", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("epaper_purchase", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Reads User.isPro() twice and User.expirationDate twice, once for Firebase and once for the
     * other services. subscriptionDate uses the same pattern as trackLogout and is sent only when
     * the date is non-null.
     */
    fun trackRefresh() {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", if (User.isPro()) "true" else "false")
        User.expirationDate?.let { firebaseEvent.putString("subscriptionDate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(it)) }
        analytics.logEvent("refresh", firebaseEvent)
        val event = HashMap<String, Any>()
        event["subscribed"] = if (User.isPro()) "true" else "false"
        User.expirationDate?.let { event["subscriptionDate"] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(it) }
        try { YandexMetrica.reportEvent("refresh", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("refresh", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Reports the chosen subscription id as both the Firebase value and the subscriptionId field.
     */
    fun trackSubscribe(subscriptionId: String) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", subscriptionId)
        analytics.logEvent("subscribe", firebaseEvent)
        val event = HashMap<String, Any>()
        event["subscriptionId"] = subscriptionId
        try { YandexMetrica.reportEvent("subscribe", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("subscribe", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Sends source.string as the Firebase value and as the source field elsewhere.
     */
    fun trackSubscriptionScreen(source: IAPActivity.SubscriptionActivitySource) {
        val firebaseEvent = Bundle()
        firebaseEvent.putString("value", source.string)
        analytics.logEvent("show_subscription_screen", firebaseEvent)
        val event = HashMap<String, Any>()
        event["source"] = source.string
        try { YandexMetrica.reportEvent("show_subscription_screen", event) } catch (ex: Exception) { }
        try {
            val amplitudeEvent = JSONObject(event.toMap())
            Amplitude.getInstance().logEvent("show_subscription_screen", amplitudeEvent)
        } catch (ex: Exception) { }
    }

    /**
     * Converts milliseconds to seconds and uses the same ladder and first-match boundary rule as
     * the article time methods. The page is shifted by one before reporting.
     */
    fun trackTimeOnPDFPage(pdfTitle: String, page: Int, timeMillis: Long) {
        var time: Double = timeMillis.toDouble()
        time /= 1000.0
        var time_bracket = Pair(0.0, 0.0)
        when (time) {
            in 0.0..1.0 -> time_bracket = Pair(0.0, 1.0)
            in 1.0..3.0 -> time_bracket = Pair(1.0, 3.0)
            in 3.0..4.0 -> time_bracket = Pair(3.0, 4.0)
            in 4.0..6.0 -> time_bracket = Pair(4.0, 6.0)
            in 6.0..10.0 -> time_bracket = Pair(6.0, 10.0)
            in 10.0..15.0 -> time_bracket = Pair(10.0, 15.0)
            in 15.0..20.0 -> time_bracket = Pair(15.0, 20.0)
            in 20.0..25.0 -> time_bracket = Pair(20.0, 25.0)
            in 25.0..30.0 -> time_bracket = Pair(25.0, 30.0)
            in 30.0..40.0 -> time_bracket = Pair(30.0, 40.0)
            in 40.0..50.0 -> time_bracket = Pair(40.0, 50.0)
            in 50.0..60.0 -> time_bracket = Pair(50.0, 60.0)
            in 60.0..80.0 -> time_bracket = Pair(60.0, 80.0)
            in 80.0..100.0 -> time_bracket = Pair(80.0, 100.0)
            in 100.0..120.0 -> time_bracket = Pair(100.0, 120.0)
            in 120.0..150.0 -> time_bracket = Pair(120.0, 150.0)
            in 150.0..180.0 -> time_bracket = Pair(150.0, 180.0)
            in 180.0..210.0 -> time_bracket = Pair(180.0, 210.0)
            in 210.0..240.0 -> time_bracket = Pair(210.0, 240.0)
            in 240.0..300.0 -> time_bracket = Pair(240.0, 300.0)
            in 300.0..360.0 -> time_bracket = Pair(300.0, 360.0)
            in 360.0..420.0 -> time_bracket = Pair(360.0, 420.0)
            in 420.0..480.0 -> time_bracket = Pair(420.0, 480.0)
            in 480.0..540.0 -> time_bracket = Pair(480.0, 540.0)
            in 540.0..600.0 -> time_bracket = Pair(540.0, 600.0)
            in 600.0..Double.POSITIVE_INFINITY -> time_bracket = Pair(600.0, 600.0)
        }

        val pageNumber = page + 1

        val event = HashMap<String, Any>()
        event["all"] = "${time_bracket.first}-${time_bracket.second}"

        val reportedTime: Number = if (time > 5) time.toInt() else time
        event["by_edition"] =  hashMapOf(Pair(pdfTitle, hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))))
        // The inner page key here is an Int, unlike trackPDFArticleRead, which uses a String. For
        // example, 2 s on page 0 of "Morning" gives {"Morning": {1: {"1.0-3.0": 2.0}}}, since 2.0
        // is not above 5 and stays a Double.
        event["by_edition_by_page"] = hashMapOf(Pair(pdfTitle, hashMapOf(Pair(pageNumber, hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))))))

        // In this method YandexMetrica runs first, so its exception is swallowed, and then
        // Firebase runs unguarded.
        try { YandexMetrica.reportEvent("epaper_page_time_spent", event) } catch (ex: Exception) { }
        val firebaseEvent = Bundle()
        firebaseEvent.putString("edition", pdfTitle)
        firebaseEvent.putString("page", pageNumber.toString())
        // Firebase receives the time twice, as a String under time and as a Double under value.
        firebaseEvent.putString("time", time.toString())
        firebaseEvent.putString("timebracket", "${time_bracket.first}-${time_bracket.second}")
        firebaseEvent.putDouble("value", time)
        analytics.logEvent("epaper_page_time_spent", firebaseEvent)
        try {
            // The Amplitude key is spelled "time-bracket" with a hyphen, while Firebase uses
            // "timebracket"; page stays an Int here.
            val amplitudeEvent = JSONObject(hashMapOf("edition" to pdfTitle, "page" to pageNumber, "time" to time, "time-bracket" to "${time_bracket.first}-${time_bracket.second}").toMap())
            Amplitude.getInstance().logEvent("epaper_page_time_spent", amplitudeEvent)
        } catch (ex: Exception) { }

    }

    /**
     * YandexMetrica keys the payload by the section title itself, so 45 s in "Sport" yields
     * {"Sport": {"40.0-50.0": 45}}. Firebase and Amplitude get the title, label and full Double
     * time as separate fields.
     */
    fun trackTimeOnMenuSection(sectionTitle: String, timeMillis: Long) {
        var time: Double = timeMillis.toDouble()
        time /= 1000.0
        var time_bracket = Pair(0.0, 0.0)
        when (time) {
            in 0.0..1.0 -> time_bracket = Pair(0.0, 1.0)
            in 1.0..3.0 -> time_bracket = Pair(1.0, 3.0)
            in 3.0..4.0 -> time_bracket = Pair(3.0, 4.0)
            in 4.0..6.0 -> time_bracket = Pair(4.0, 6.0)
            in 6.0..10.0 -> time_bracket = Pair(6.0, 10.0)
            in 10.0..15.0 -> time_bracket = Pair(10.0, 15.0)
            in 15.0..20.0 -> time_bracket = Pair(15.0, 20.0)
            in 20.0..25.0 -> time_bracket = Pair(20.0, 25.0)
            in 25.0..30.0 -> time_bracket = Pair(25.0, 30.0)
            in 30.0..40.0 -> time_bracket = Pair(30.0, 40.0)
            in 40.0..50.0 -> time_bracket = Pair(40.0, 50.0)
            in 50.0..60.0 -> time_bracket = Pair(50.0, 60.0)
            in 60.0..80.0 -> time_bracket = Pair(60.0, 80.0)
            in 80.0..100.0 -> time_bracket = Pair(80.0, 100.0)
            in 100.0..120.0 -> time_bracket = Pair(100.0, 120.0)
            in 120.0..150.0 -> time_bracket = Pair(120.0, 150.0)
            in 150.0..180.0 -> time_bracket = Pair(150.0, 180.0)
            in 180.0..210.0 -> time_bracket = Pair(180.0, 210.0)
            in 210.0..240.0 -> time_bracket = Pair(210.0, 240.0)
            in 240.0..300.0 -> time_bracket = Pair(240.0, 300.0)
            in 300.0..360.0 -> time_bracket = Pair(300.0, 360.0)
            in 360.0..420.0 -> time_bracket = Pair(360.0, 420.0)
            in 420.0..480.0 -> time_bracket = Pair(420.0, 480.0)
            in 480.0..540.0 -> time_bracket = Pair(480.0, 540.0)
            in 540.0..600.0 -> time_bracket = Pair(540.0, 600.0)
            in 600.0..Double.POSITIVE_INFINITY -> time_bracket = Pair(600.0, 600.0)
        }

        val reportedTime: Number = if (time > 5) time.toInt() else time
        val event = HashMap<String, Any>()
        event[sectionTitle] = hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))
        try { YandexMetrica.reportEvent("menu_section_time_spent", event) } catch (ex: Exception) { }

        val firebaseEvent = Bundle()
        firebaseEvent.putString("sectionTitle", sectionTitle)
        firebaseEvent.putString("timebracket", "${time_bracket.first}-${time_bracket.second}")
        firebaseEvent.putDouble("value", time)
        analytics.logEvent("menu_section_time_spent", firebaseEvent)
        try {
            val amplitudeEvent = JSONObject(hashMapOf("sectionTitle" to sectionTitle, "time" to time, "time-bracket" to "${time_bracket.first}-${time_bracket.second}").toMap())
            Amplitude.getInstance().logEvent("menu_section_time_spent", amplitudeEvent)
        } catch (ex: Exception) { }

    }

    /**
     * Uses a finer ladder suited to downloads: half-second steps up to 2 s, capped at 180 s. With
     * the first-match rule, exactly 0.5 s falls into "0.0-0.5", and 200 s into "180.0-180.0".
     */
    fun trackTimeOnPDFDownload(editionName: String, timeMillis: Long) {
        var time: Double = timeMillis.toDouble()
        time /= 1000.0
        var time_bracket = Pair(0.0, 0.0)
        when (time) {
            in 0.0..0.5 -> time_bracket = Pair(0.0, 0.5)
            in 0.5..1.0 -> time_bracket = Pair(0.5, 1.0)
            in 1.0..1.5 -> time_bracket = Pair(1.0, 1.5)
            in 1.5..2.0 -> time_bracket = Pair(1.5, 2.0)
            in 2.0..3.0 -> time_bracket = Pair(2.0, 3.0)
            in 3.0..5.0 -> time_bracket = Pair(3.0, 5.0)
            in 5.0..10.0 -> time_bracket = Pair(5.0, 10.0)
            in 10.0..15.0 -> time_bracket = Pair(10.0, 15.0)
            in 15.0..20.0 -> time_bracket = Pair(15.0, 20.0)
            in 20.0..25.0 -> time_bracket = Pair(20.0, 25.0)
            in 25.0..30.0 -> time_bracket = Pair(25.0, 30.0)
            in 30.0..40.0 -> time_bracket = Pair(30.0, 40.0)
            in 40.0..50.0 -> time_bracket = Pair(40.0, 50.0)
            in 50.0..60.0 -> time_bracket = Pair(50.0, 60.0)
            in 60.0..80.0 -> time_bracket = Pair(60.0, 80.0)
            in 80.0..100.0 -> time_bracket = Pair(80.0, 100.0)
            in 100.0..120.0 -> time_bracket = Pair(100.0, 120.0)
            in 120.0..180.0 -> time_bracket = Pair(120.0, 180.0)
            in 180.0..Double.POSITIVE_INFINITY -> time_bracket = Pair(180.0, 180.0)

        }

        // Applies the same 5 s truncation: 3.7 s stays 3.7 under "3.0-5.0", while 12.9 s becomes
        // 12 under "10.0-15.0".
        val reportedTime: Number = if (time > 5) time.toInt() else time
        val event = HashMap<String, Any>()
        event[editionName] = hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))
        // This puts the same bracket and time under the fixed key all, next to the edition key. If
        // editionName is "all", this put replaces the previous entry and the map keeps one key.
        event["all"] = hashMapOf(Pair("${time_bracket.first}-${time_bracket.second}", reportedTime ))
        try { YandexMetrica.reportEvent("epaper_download_time", event) } catch (ex: Exception) { }

        val firebaseEvent = Bundle()
        firebaseEvent.putString("timebracket", "${time_bracket.first}-${time_bracket.second}")
        firebaseEvent.putString("editionName", editionName)
        // Unlike the other time methods, the Firebase value and the Amplitude time are Strings
        // here, such as "2.5".
        firebaseEvent.putString("value", time.toString())
        analytics.logEvent("epaper_download_time", firebaseEvent)
        try {
            val amplitudeEvent = JSONObject(hashMapOf("editionName" to editionName, "time" to time.toString(), "timebracket" to "${time_bracket.first}-${time_bracket.second}").toMap())
            Amplitude.getInstance().logEvent("epaper_download_time", amplitudeEvent)
        } catch (ex: Exception) { }

    }

}
