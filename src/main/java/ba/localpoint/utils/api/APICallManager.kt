/*
 * Wraps the APICalls Retrofit interface in methods that build an endpoint or URL from Config
 * values and the current User, enqueue the call asynchronously and report the outcome through a
 * completion lambda. Every request passes through one OkHttp client whose interceptor adds app,
 * device and subscription headers, read at send time. Bodies arrive as plain strings through the
 * scalars converter. callback turns a failure, a missing response, a null body or an empty body
 * into null, while callbackStatus reports only whether any response arrived. The client and the
 * proxy are instance fields, so each shared() call builds both again.
 */
package ba.localpoint.utils.api

import android.os.Build
import android.provider.Settings
import ba.localpoint.App
import ba.localpoint.model.user.User
import ba.localpoint.utils.config.Config
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class APICallManager {
    companion object {
        // Returns a new manager on every call
        fun shared(): APICallManager {
            return APICallManager()
        }
    }

    /**
     * Reads okHttpClient, so it works only after that field has been initialised. The scalars
     * converter hands each body over as a raw String, and the completion handlers parse it
     * themselves.
     */
    private fun getClient(): Retrofit {
        return Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(Config.API.baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
    }

    /**
     * Uses a 60-second connect, read and write timeout, and runs the interceptor on every request
     * made through apiCalls.
     */
    private val okHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    // Package info is looked up again on each request, so the version and build
                    // headers always match the installed package.
                    val pInfo = App.context.packageManager.getPackageInfo(App.context.packageName, 0)
                    val versionCode = pInfo.versionCode
                    val versionName = pInfo.versionName

                    // Headers are rebuilt from User state on each request, so a login or a
                    // purchase affects the next call without rebuilding the client.
                    val request = chain.request().newBuilder()
                            .addHeader("Lp-App", Config.app_id)
                            .addHeader("os",           "android")
                            .addHeader("version",      versionName)
                            .addHeader("build",        versionCode.toString())
                            .addHeader("device",       Build.MODEL)
                            .addHeader("device-id",    Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID))
                            .addHeader("subscriptionActive", if (User.isPro()) "1" else "0")
                            .apply {
                                // The user-id, expiration-date and iap-expiration-date headers are
                                // left out entirely when their value is null, rather than sent
                                // empty.
                                val userId = User.id
                                if (userId != null) {
                                    addHeader("user-id", userId)
                                }

                                // SimpleDateFormat uses the default locale and time zone, and the
                                // pattern gives a 24-hour clock to the second.
                                User.expirationDate?.let { expirationDate ->
                                    addHeader("expiration-date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expirationDate))
                                }

                                User.iapExpirationDate?.let { iapExpirationDate ->
                                    addHeader("iap-expiration-date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(iapExpirationDate))
                                }
                            }.build()

                    // Sends the modified request and returns the server's response unchanged.
                    return chain.proceed(request)
                }
            })
            .build()

    /**
     * Must stay declared after okHttpClient, because property initialisers run in order and
     * getClient would otherwise read the client before it is set.
     */
    private val apiCalls = getClient().create(APICalls::class.java)

    /**
     * A missing User.id is sent as an empty string rather than being dropped from the request.
     */
    fun getArticles(from: Int, completion: (String?) -> Unit) = apiCalls.getArticles(Config.API.getArticles.endpoint, from, User.id ?: "").enqueue(callback(completion))
    fun getArticle(articleId: String, completion: (String?) -> Unit) = apiCalls.getArticle(Config.API.getArticle.endpoint, articleId, User.id ?: "").enqueue(callback(completion))
    /**
     * Same call as the overload above, but with a caller-supplied URL in place of the configured
     * endpoint.
     */
    fun getArticle(url: String, articleId: String, completion: (String?) -> Unit) = apiCalls.getArticle(url, articleId, User.id ?: "").enqueue(callback(completion))
    fun getArticleV2(articleId: String, completion: (String?) -> Unit) {
        // The id is appended with no separator, so base B and id 42 give B42.
        val url = Config.API.getArticleV2.baseURL + articleId
        apiCalls.getArticleV2(url, User.id ?: "").enqueue(callback(completion))
    }
    /**
     * An id of "abc" refreshes by id, and an id of "" completes with null without sending
     * anything. With a null id, the email "noemail" completes with null and any other email
     * refreshes by email. The no-request branches call completion synchronously, before refresh
     * returns.
     */
    fun refresh(completion: (String?) -> Unit) {
        val id = User.id
        if (id != null) {
            if (id.isNotBlank()) {
                apiCalls.refreshLoginWithID(Config.API.refreshLogin.endpoint, id).enqueue(callback(completion))
            } else {
                completion(null)
            }
        } else {
            if (User.email != "noemail") {
                apiCalls.refreshLoginWithEmail(Config.API.refreshLogin.endpoint, User.email).enqueue(callback(completion))
            } else {
                completion(null)
            }
        }
    }
    fun login(email: String, password: String, completion: (String?) -> Unit) {
        apiCalls.login(Config.API.login.endpoint, email, password).enqueue(callback(completion))
    }
    fun registerDigitalAccess(email: String, password: String, aboNr: String, name: String, completion: (String?) -> Unit) {
        apiCalls.registerDigitalAccess(Config.API.registerDigitalAccess.endpoint, email, password, aboNr, name).enqueue(callback(completion))
    }
    fun register(email: String, password: String, firstName: String, lastName: String, address: String, zip: String, city: String, phone: String, completion: (String?) -> Unit) {
        // Arguments are passed in a different order than this method declares them, so the
        // positions must be kept aligned if either signature changes.
        apiCalls.register(Config.API.register.endpoint, email, firstName, lastName, phone, city, address, zip, password).enqueue(callback(completion))
    }
    /**
     * getTiles and getAllTiles both call getDrawer and differ only in the configured endpoint.
     */
    fun getTiles(completion: (String?) -> Unit) = apiCalls.getDrawer(Config.API.getTiles.endpoint, User.id ?: "").enqueue(callback(completion))
    fun getAllTiles(completion: (String?) -> Unit) = apiCalls.getDrawer(Config.API.getAllTiles.endpoint, User.id ?: "").enqueue(callback(completion))
    fun getAdRotator(completion: (String?) -> Unit) {
        apiCalls.getAdRotator(Config.adRotator.url).enqueue(callback(completion))
    }
    /**
     * For package a.b this requests configUrl + "a.b.json".
     */
    fun getConfig(completion: (String?) -> Unit) = apiCalls.getConfig(Config.configUrl + App.context.packageName + ".json").enqueue(callback(completion))
    fun getFrames(edition: String, completion: (String?) -> Unit) {
        // The edition is concatenated without URL encoding.
        val url = Config.API.getFrames.baseURL + "?edition=" + edition
        apiCalls.getFrames(url).enqueue(callback(completion))
    }
    fun getComments(articleId: String, completion: (String?) -> Unit) = apiCalls.getComments(Config.API.getComments.endpoint, articleId, User.id ?: "").enqueue(callback(completion))
    fun postComment(articleId: String, text: String, firstName: String, lastName: String, email: String, completion: (String?) -> Unit) = apiCalls.postComment(Config.API.postComment.endpoint, articleId, text, User.id ?: "", firstName, lastName, email).enqueue(callback(completion))
    /**
     * These two support calls report only whether a response arrived, not its body.
     */
    fun postErrorSupportRequest(reqMessage: String, sysInfo: HashMap<String, Any>, reqType: String, email: String, completion: (Boolean) -> Unit) = apiCalls.postErrorSupportRequest(Config.API.postErrorSupportRequest.baseURL, reqMessage, sysInfo, reqType, email).enqueue(callbackStatus(completion))
    fun postSupportRequest(reqMessage: String, sysInfo: HashMap<String, Any>, reqType: String, email: String, completion: (Boolean) -> Unit) = apiCalls.postSupportRequest(Config.API.postSupportRequest.baseURL, reqMessage, sysInfo, reqType, email).enqueue(callbackStatus(completion))
    fun registerSubscription(purchaseToken: String, orderId: String, signature: String, originalJson: String, completion: (String?) -> Unit) = apiCalls.registerSubscription(Config.API.registerSubscription.endpoint, purchaseToken, orderId, signature, originalJson, Config.appOnlySubscription, User.id ?: "").enqueue(callback(completion))
    /**
     * trimMargin removes the margins and the blank final line, and replace joins what is left. So
     * publisher "ABC" and page 2 give baseURL + "?publisher=abc&page=2".
     */
    fun getEditions(pagination: Int, completion: (String?) -> Unit) {
        // current!! throws when no publisher is set.
        val url = """
            |${Config.API.getEditions.baseURL}
            |?publisher=${Config.publisher.current!!.toLowerCase()}
            |&page=$pagination
            |""".trimMargin().replace("\n", "")

        apiCalls.getEditions(url).enqueue(callback(completion))
    }
    fun getGalleries(url: String, completion: (String?) -> Unit) = apiCalls.getGalleries(url).enqueue(callback(completion))
    fun getGallery(id: String, completion: (String?) -> Unit) = apiCalls.getGallery(Config.API.getGallery.endpoint + id).enqueue(callback(completion))
    /**
     * Fetches an arbitrary caller-supplied URL through the same client and headers.
     */
    fun get(url: String, completion: (String?) -> Unit) {
        apiCalls.get(url)
                .enqueue(callback(completion))
    }
    fun getAdFrames(edition: String, completion: (String?) -> Unit) {
        val url = Config.API.getAdFrames.baseURL + "?edition=" + edition
        apiCalls.getAdFrames(url).enqueue(callback(completion))
    }
    fun getAdData(adId: String, completion: (String?) -> Unit) {
        val url = Config.API.getAdData.baseURL + adId
        apiCalls.getAdData(url).enqueue(callback(completion))
    }

    /**
     * Retrofit calls onResponse for any HTTP reply, including 404 or 500, so true means only that
     * the server answered. false means a network failure or an exception.
     */
    private fun callbackStatus(completion: (Boolean) -> Unit): Callback<String> {
        return object : Callback<String> {
            override fun onFailure(call: Call<String>?, t: Throwable?) {
                completion(false)
            }

            override fun onResponse(call: Call<String>?, response: Response<String>?) {
                completion(true)
            }
        }
    }
    /**
     * Retrofit leaves body() null for non-2xx replies, so error statuses also yield null. A 200
     * reply with "" yields null, and a 200 reply with "{}" yields "{}".
     */
    private fun callback(completion: (String?) -> Unit): Callback<String> {
        return object : Callback<String> {
            override fun onFailure(call: Call<String>?, t: Throwable?) {
                completion(null)
            }

            override fun onResponse(call: Call<String>?, response: Response<String>?) {
                if (response != null) {
                    val res = response.body()
                    if (res != null) {
                        if (res.length > 0) {
                            completion(res)
                        } else {
                            completion(null)
                        }
                    } else {
                        completion(null)
                    }
                } else {
                    completion(null)
                }
            }
        }
    }
}
