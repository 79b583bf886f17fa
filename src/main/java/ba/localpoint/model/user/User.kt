/*
 * Keeps the signed-in reader's account, subscription and bookmark state in one process-wide object
 * backed by the "shared" preferences file. Core fields are loaded once in init and written back
 * only when save() runs. Names, email, password, install time and the saved article and epaper
 * lists instead read and write preferences on every access. The premium check combines a config
 * switch, a one-time loyalty extension, the account and in-app expiration dates and any unexpired
 * API subscription, and the callback form first refreshes from the API and in-app purchases before
 * re-running it.
 */
package ba.localpoint.model.user

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import ba.localpoint.App
import ba.localpoint.model.article.Article
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.subscription.EpaperSubscription
import ba.localpoint.utils.DispatchGroup
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.api.APICallManager
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.iap.IAPManager
import com.google.gson.GsonBuilder
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Initialization reads App.context for the preferences file, so that context must be available
 * before User is first touched.
 */
object User {
    private val sharedPref: SharedPreferences = App.context.getSharedPreferences("shared", MODE_PRIVATE)

    /**
     * These in-memory fields reach disk only through save(), so a caller that sets them without
     * calling save() loses the change on the next process start.
     */
    var isLoggedIn = false
    var expirationDate : Date? = null
    var iapExpirationDate : Date? = null
    var id : String? = null
    /**
     * Null means no list was ever stored or fetched, which is distinct from an empty list; save()
     * writes this key only when it is non-null.
     */
    var epaperSubscriptions : ArrayList<EpaperSubscription>? = null // subscriptions fetched from API
    /**
     * Not reset by logout(), so its contents are written back by the save() that ends logout.
     */
    var purchasedEpapers = arrayListOf<String>()

    // Restore the persisted user state
    init {
        // Dates are stored as epoch-millisecond strings, the form save() produces with
        // Date.time.toString().
        isLoggedIn = sharedPref.getBoolean("isLoggedIn", false)
        sharedPref.getString("iapExpirationDate", null)?.let {
            iapExpirationDate = Date(it.toLong())
        }
        sharedPref.getString("expirationDate", null)?.let {
            expirationDate = Date(it.toLong())
        }
        id = sharedPref.getString("userID", null)
        sharedPref.getString("epaperSubscriptions", null)?.let {
            val array = JSONArray(it)
            val subscriptions = ArrayList<EpaperSubscription>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped rather than turned into
                // subscriptions.
                array.optJSONObject(i)?.let { item ->
                    subscriptions.add(EpaperSubscription(item))
                }
            }
            epaperSubscriptions = subscriptions
        }
        sharedPref.getString("purchasedEpapers", null)?.let {
            val array = JSONArray(it)
            val ids = ArrayList<String>()
            for (i in 0 until array.length()) {
                ids.add(array.getString(i))
            }
            purchasedEpapers = ids
        }
    }

    var firstName : String?
        get() {
            return sharedPref.getString("first_name", null)
        }
        set(value) {
            sharedPref.edit().putString("first_name", value).apply()
        }

    var lastName : String?
        get() {
            return sharedPref.getString("last_name", null)
        }
        set(value) {
            sharedPref.edit().putString("last_name", value).apply()
        }

    var email : String
        get() {
            // Falls back to a fixed placeholder instead of null, so an unset email cannot be told
            // apart by nullness.
            return sharedPref.getString("user_email", "noemail")!!
        }
        set(value) {
            val timestamp = Date().time
            sharedPref.edit().putString("user_email", value).apply()
            // Each assignment also leaves an extra entry keyed by the current epoch milliseconds,
            // so these keys accumulate until logout clears the file.
            sharedPref.edit().putString("user_email_$timestamp", value).apply()
        }

    var password : String
        get() {
            // Returns the hex digest written by the setter, not the text that was assigned, or a
            // fixed placeholder when nothing is stored.
            return sharedPref.getString("user_password", "password")!!
        }
        // Only a SHA-256 digest of the password is kept, once, never the password itself.
        set(value) {
            // Each byte becomes two lowercase hex digits, so the stored value is 64 characters
            // long.
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
            sharedPref.edit().putString("user_password", digest).apply()
        }

    /**
     * Reading always yields an empty string; each assignment stores the JSON under a new key
     * suffixed with the current epoch milliseconds.
     */
    var registerJson : String
        get() = ""
        set(jsonString) {
            val timestamp = Date().time
            sharedPref.edit().putString("register_json_$timestamp", jsonString).apply()
        }

    /**
     * Same scheme as registerJson, under login_json_ keys.
     */
    var loginJson : String
        get() = ""
        set(jsonString) {
            val timestamp = Date().time
            sharedPref.edit().putString("login_json_$timestamp", jsonString).apply()
        }

    // MARK: Saved articles

    val savedArticles : ArrayList<Article>
        get() {
            // A fresh list is parsed on every access, so mutating the returned list changes
            // nothing on disk; only saveArticle and removeSavedArticle persist changes.
            val json = sharedPref.getString("savedArticles", "[]")
            if (json != null) {
                val array = JSONArray(json)
                val articles = ArrayList<Article>()
                for (i in 0 until array.length()) {
                    val jsonObject = array.optJSONObject(i)
                    val article = Article(jsonObject)
                    articles.add(article)
                }

                // Storage is oldest first, so reversing puts the most recently saved article
                // first.
                articles.reverse()
                return articles
            }
            return ArrayList<Article>()
        }

    fun removeSavedArticle(article: Article) {
        val articles = savedArticles
        // The getter lists the newest first; the stored list runs oldest first.
        articles.reverse()
        // Removes every entry with a matching id, including duplicates left by saving the same
        // article twice.
        articles.removeAll { a -> a.id == article.id }
        val gson = GsonBuilder().create()
        val json = gson.toJson(articles)
        sharedPref.edit().putString("savedArticles", json).apply()
    }

    fun saveArticle(article: Article) {
        val articles = savedArticles
        // The getter lists the newest first; the stored list runs oldest first.
        articles.reverse()
        // There is no duplicate check. Example: stored [A, B] reads back as [B, A], is reversed to
        // [A, B], becomes [A, B, C] and later reads back as [C, B, A].
        articles.add(article)

        // Saving array of dictionary representations of articles
        val gson = GsonBuilder().create()
        // Written with Gson but read back through JSONArray and the Article constructor, so both
        // must agree on the field layout.
        val json = gson.toJson(articles)
        sharedPref.edit().putString("savedArticles", json).apply()

        // LOG AN EVENT
        val articleId = article.id
        val articleTitle = article.title
        // The analytics event needs both id and title; the save itself happens regardless.
        if (articleId != null && articleTitle != null) {
            AnalyticsTracker.trackArticleSaved(articleId, articleTitle)
        }

    }

    // MARK: Saved epapers

    val savedEpapers : ArrayList<PDF>
        get() {
            val json = sharedPref.getString("savedEpapers", "[]")
            if (json != null) {
                val array = JSONArray(json)
                val pdfs = ArrayList<PDF>()

                for (i in 0 until array.length()) {
                    val jsonObject = array.optJSONObject(i)
                    val pdf = PDF(jsonObject)
                    pdfs.add(pdf)
                }

                // Same ordering rule as saved articles: newest first on read, oldest first on
                // disk.
                pdfs.reverse()
                return pdfs
            }
            return ArrayList<PDF>()
        }

    fun removeSavedPDF(pdf: PDF) {
        val pdfs = savedEpapers
        // The getter lists the newest first; the stored list runs oldest first.
        pdfs.reverse()
        pdfs.removeAll { p -> p.id == pdf.id}
        val gson = GsonBuilder().create()
        val json = gson.toJson(pdfs)
        sharedPref.edit().putString("savedEpapers", json).apply()
    }

    fun savePDF(pdf: PDF) {
        val pdfs = savedEpapers
        // The getter lists the newest first; the stored list runs oldest first.
        pdfs.reverse()
        // Appended to the oldest-first list, so the new epaper reads back first.
        pdfs.add(pdf)

        // Saving array of dictionary representations of epapers
        val gson = GsonBuilder().create()
        val json = gson.toJson(pdfs)
        sharedPref.edit().putString("savedEpapers", json).apply()

        // LOG AN EVENT
        AnalyticsTracker.trackEpaperSaved(pdf.id)
    }

    // MARK: Dates

    var firstInstall : Long
        get() {
            // Returns 0 when no install time was recorded; isPro treats 0 as the current time.
            return sharedPref.getLong("dateFirstInstall", 0)
        }
        set(value) {
            // First write wins: later assignments are ignored until the key is removed, which
            // logout's clear does.
            if (!sharedPref.contains("dateFirstInstall")) {
                sharedPref.edit().putLong("dateFirstInstall", value).apply()
            }
        }

    // MARK: Functions

    fun save() {
        val prefs = App.context.getSharedPreferences("shared", MODE_PRIVATE)
        val editor = prefs.edit()

        // put the data to be saved
        editor.putString("userID", this.id)

        val expirationDate = this.expirationDate
        // Null dates are simply not written, so an older stored value survives unless the file was
        // cleared first, as logout does.
        if (expirationDate != null) {
            editor.putString("expirationDate", expirationDate.time.toString())
        }

        val iapExpirationDate = this.iapExpirationDate
        if (iapExpirationDate != null) {
            editor.putString("iapExpirationDate", iapExpirationDate.time.toString())
        }

        editor.putBoolean("isLoggedIn", this.isLoggedIn)

        val subscriptions = this.epaperSubscriptions
        if (subscriptions != null) {
            val subscriptionsJSONArray = JSONArray()
            for (subscription in subscriptions) {
                subscriptionsJSONArray.put(subscription.toJSON())
            }

            val subscriptionJSONString = subscriptionsJSONArray.toString()
            editor.putString("epaperSubscriptions", subscriptionJSONString)
        }

        val jsonArray = JSONArray()
        for (id in this.purchasedEpapers) {
            jsonArray.put(id)
        }

        val jsonString = jsonArray.toString()
        editor.putString("purchasedEpapers", jsonString)

        editor.apply()
    }

    /**
     * Tries four patterns in turn and keeps the first successful parse; if none match,
     * expirationDate keeps its previous value and is still saved. The quoted 'Z' in the first
     * pattern is a literal, so that form is read in the default time zone.
     */
    fun setExpirationDate(string: String) {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        try {
            expirationDate = formatter.parse(string)
        } catch (exc: ParseException) {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
            try {
                expirationDate = formatter.parse(string)
            } catch (exception: ParseException) {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
                try {
                    expirationDate = formatter.parse(string)
                } catch (exc: ParseException) {
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    try {
                        expirationDate = formatter.parse(string)
                    } catch (ex: ParseException) {

                    }
                }
            }
        }
        // Persist the parsed date
        this.save()
    }

    /**
     * Answers at once when the synchronous check passes; otherwise it starts an API refresh and an
     * in-app purchase check and calls the handler after both have left the group.
     */
    fun isPro(handler : ((Boolean) -> Unit)) {
        if (User.isPro()) {
            handler(true)
        } else {
            // Refresh the subscription from the API and check in-app purchases before answering
            val dispatchGroup = DispatchGroup()
            dispatchGroup.enter()
            APICallManager.shared().refresh { dataString ->
                dataString?.let {
                    try {
                        val jsonResponse = JSONObject(dataString)
                        try {
                            // A missing result or abos key leaves the current subscriptions
                            // unchanged.
                            jsonResponse.optJSONObject("result")?.optJSONArray("abos")?.let {
                                val _epaperSubscriptions = ArrayList<EpaperSubscription>()
                                for (i in 0 until it.length()) {
                                    val item = it.optJSONObject(i)
                                    _epaperSubscriptions.add(EpaperSubscription(item))
                                }
                                User.epaperSubscriptions = _epaperSubscriptions
                            }
                        } catch (exception : Exception) {
                        }
                        val expirationDateText = jsonResponse.optString("expiration")
                        // setExpirationDate saves, which also persists the subscriptions assigned
                        // just above.
                        User.setExpirationDate(expirationDateText)

                        // Log an event
                        AnalyticsTracker.trackRefresh()

                    } catch (exception: Exception) {
                    }
                }
                // Outside both the let and the try, so the group is left even when dataString is
                // null or parsing throws.
                dispatchGroup.leave()
            }
            dispatchGroup.enter()
            // If this already passes, the in-app query is skipped and its group entry is released
            // immediately.
            if (isPro()) {
                dispatchGroup.leave()
            } else {
                // The callback's value is ignored; the answer comes from the isPro() call in
                // notify.
                IAPManager.isSubscribed {
                    dispatchGroup.leave()
                }
            }
            dispatchGroup.notify{
                handler(User.isPro())
            }
        }
    }

    /**
     * Requests a refresh only when an expiration date exists and lies at most ten whole days
     * ahead, past dates included.
     */
    fun refresh () {
        if (expirationDate != null) {
            // Maybe update the values, if the subscription is going to expire soon (in the following 10 days)
            val interval = (expirationDate!!.time - Date().time)/1000
            // Long division truncates toward zero: 10 days 20 hours gives 10 and refreshes, 11
            // days gives 11 and does not, 5 days past gives -5 and refreshes.
            val days = interval/60/60/24
            if (days <= 10) {
                // No completion callback here; results land later in epaperSubscriptions and,
                // through setExpirationDate, on disk.
                APICallManager.shared().refresh { dataString ->
                    dataString?.let {
                        try {
                            val jsonResponse = JSONObject(dataString)
                            try {
                                jsonResponse.optJSONObject("result")?.optJSONArray("abos")?.let {
                                    val _epaperSubscriptions = ArrayList<EpaperSubscription>()
                                    for (i in 0 until it.length()) {
                                        val item = it.optJSONObject(i)
                                        _epaperSubscriptions.add(EpaperSubscription(item))
                                    }
                                    User.epaperSubscriptions = _epaperSubscriptions
                                }
                            } catch (exception : Exception) {
                            }
                            val expirationDateText = jsonResponse.optString("expiration")
                            setExpirationDate(expirationDateText)

                            // Log an event
                            AnalyticsTracker.trackRefresh()
                        } catch (exception: Exception) {
                        }
                    }
                }

            }
        }
    }

    /**
     * Checks each ground in order and returns on the first that holds. The loyalty branch writes:
     * it sets a flag, extends the expiration date and saves.
     */
    fun isPro() : Boolean {
        if (Config.isPro) {
            return true
        }

        // Users who had an account before 15. July 2019 should have access to Premium for free for 1 year!
        val sharedPref = App.context.getSharedPreferences("shared", MODE_PRIVATE)
        val editor = sharedPref.edit()
        // A missing install time counts as now, so such users get the extension only while the
        // device clock reads earlier than the cutoff.
        var installDate = sharedPref.getLong("dateFirstInstall", 0)
        val date = if (installDate != 0.toLong()) Date(installDate) else Date()
        // Date takes the year as an offset from 1900
        val otavatoday = date < Date(2019 - 1900, 6, 15)
        if (otavatoday && isLoggedIn) {
            // The flag makes the extension one-time: the first qualifying call extends and returns
            // true, later calls fall through to the date checks.
            if (!sharedPref.getBoolean("added1YearToSubscription", false)) {
                editor.putBoolean("added1YearToSubscription", true)
                editor.apply()

                val calendar = Calendar.getInstance()
                // With no expiration date nothing is extended, yet this call still returns true
                // once. Example: an expiration three months away becomes fifteen months away.
                expirationDate?.let {
                    calendar.time = it

                    //add 1 year to it
                    calendar.add(Calendar.YEAR, 1)
                    expirationDate = calendar.time
                }
                save()
                return true
            }
        }
        expirationDate?.let {
            // An expiry equal to the current instant still counts as active.
            if (it >= Date()) {
                return true
            }
        }
        iapExpirationDate?.let {
            if (it >= Date()) {
                return true
            }
        }
        epaperSubscriptions?.let {
            // Filters a copy, so the stored list is left untouched.
            val subs = ArrayList<EpaperSubscription>(it)
            subs.removeAll { sub ->
                val date = sub.expirationDate
                // Elvis binds tighter than <, so a subscription without a date counts as time 0
                // and is dropped as expired; any survivor grants premium.
                return@removeAll date?.time ?: 0 < Date().time
            }
            if (subs.isNotEmpty()) {
                return true
            }
        }

        return false
    }

    fun logout() {
        isLoggedIn = false
        iapExpirationDate = null
        id = null
        expirationDate = null
        epaperSubscriptions = null
        // These writes are applied and then erased by the clear below, so after logout the name
        // getters return null rather than empty strings.
        firstName = ""
        lastName = ""

        val prefs = App.context.getSharedPreferences("shared", MODE_PRIVATE)
        val editor = prefs.edit()
        // Removes every key in the file, including saved articles and epapers, email, password
        // digest, first-install time and the loyalty flag.
        editor.clear()
        // commit writes synchronously, so the cleared file is on disk before save() queues its own
        // write.
        editor.commit()
        // Writes isLoggedIn false, removes userID, skips the null dates and subscriptions, and
        // writes back purchasedEpapers, which was not reset above.
        this.save()
    }
}
