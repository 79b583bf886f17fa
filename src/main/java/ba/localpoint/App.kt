/*
 * Runs the process-wide start-up once per launch. It keeps the application context in a static
 * field, then sets up the Yandex and Amplitude analytics, but only when their keys are configured.
 * It registers OneSignal push handling with user tags, replaces the serif font, and finally starts
 * the e-paper download, the user refresh and status tracking. Every step reads the shared User
 * state, so the values sent to each service reflect what User holds at launch.
 */
package ba.localpoint

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import ba.localpoint.model.user.User
import ba.localpoint.utils.TypefaceUtil
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.downloadMostRecentEpaper
import ba.localpoint.utils.push_notifications.ArticleNotificationOpenedHandler
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import java.util.Date
import org.json.JSONObject

open class App: MultiDexApplication() {
    /**
     * Installs the secondary dex files before any other app code runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first because context is lateinit: reading App.context before this line throws
        // UninitializedPropertyAccessException, and the helpers called later in onCreate may rely
        // on it.
        context = applicationContext

        val apiKey: String = Config.yandexAPIKey
        // An empty key skips Yandex entirely, and any exception during activation is caught so
        // start-up carries on.
        if (apiKey.isNotEmpty())
        {
            try {
                // 60 * 5 * 60 = 18000, so a session times out after 18000 seconds of inactivity.
                val config = YandexMetricaConfig.newConfigBuilder(apiKey).withSessionTimeout(60 * 5 * 60).build()

                YandexMetrica.activate(applicationContext, config)
                YandexMetrica.enableActivityAutoTracking(this)

                User.id?.let {
                    YandexMetrica.setUserProfileID(it)
                }
            } catch (e: java.lang.Exception) {
            }
        }

        val amplitudeAPIKey: String = Config.amplitudeAPIKey
        if (amplitudeAPIKey.isNotEmpty())
        {
            try {
                Amplitude.getInstance().initialize(applicationContext, amplitudeAPIKey).enableForegroundTracking(this)

                // The user ID is attached only when User.id is non-null; anonymous users stay
                // unidentified.
                User.id?.let {
                    Amplitude.getInstance().setUserId(it)
                }

                val identify = Identify()

                identify.set("loginStatus", User.isLoggedIn)

                // The expirationDate takes precedence: if it is set, the status is "active" while
                // it is not yet past and "inactive" once it is. Only when it is null does a future
                // iapExpirationDate give "activeInApp". If neither case holds, no
                // subscriptionStatus is sent.
                if (User.expirationDate != null)
                    identify.set("subscriptionStatus", if (User.expirationDate!! >= Date()) "active" else "inactive")
                else if (User.iapExpirationDate != null && User.iapExpirationDate!! >= Date())
                    identify.set("subscriptionStatus", "activeInApp")

                Amplitude.getInstance().identify(identify)
            } catch (e: java.lang.Exception) {
            }
        }

        // Notifications show as system notifications even while the app is in the foreground. Taps
        // are routed to ArticleNotificationOpenedHandler.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .setNotificationOpenedHandler(ArticleNotificationOpenedHandler())
            .init()

        OneSignal.setEmail(User.email)

        // A known user also gets an external ID and a userId tag; without an id, only the isPro
        // and email tags are sent.
        User.id?.let {
            OneSignal.setExternalUserId(it)
            val tags = JSONObject()
            tags.put("userId", it)
            tags.put("isPro", User.isPro())
            tags.put("email", User.email)
            OneSignal.sendTags(tags)
        } ?: run {
            val tags = JSONObject()
            tags.put("isPro", User.isPro())
            tags.put("email", User.email)
            OneSignal.sendTags(tags)
        }

        // Maps the "SERIF" family to the configured font asset, so text that asks for serif uses
        // it.
        TypefaceUtil.overrideFont(applicationContext, "SERIF", "fonts/" + Config.UI.font)

        User.firstInstall = Date().time

        downloadMostRecentEpaper()

        User.refresh()
        AnalyticsTracker.trackStatus()
    }

    companion object {
        /**
         * Writable only from onCreate above; other code reads it as the app-wide context.
         */
        lateinit var context: Context
            private set
    }
}
