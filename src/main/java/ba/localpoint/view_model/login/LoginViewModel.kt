/*
 * Logs in, registers or refreshes a session through APICallManager and turns each JSON reply into
 * state on the shared User object. Each public call fires onStart first, then onError with a
 * message and the email, or goes through parseResponse to onFinish. A null reply becomes the "No
 * data" error, and parseResponse is the only place that writes User fields.
 */
package ba.localpoint.view_model.login

import android.util.Log

import androidx.lifecycle.ViewModel

import ba.localpoint.model.subscription.EpaperSubscription
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.api.APICallManager

import org.json.JSONObject

class LoginViewModel : ViewModel() {

    /**
     * Optional UI callbacks, set before any request method is called; a null callback is simply
     * skipped.
     */
    var onStart: (() -> Unit)? = null
    var onFinish: ((Boolean) -> Unit)? = null
    var onError: ((String, String?) -> Unit)? = null

    /**
     * Returns true only when the reply parses and its "success" value is "1". An "error" entry or
     * unparsable text goes to onError and returns false. email and password are null for refresh,
     * which leaves the stored credentials untouched.
     */
    private fun parseResponse(response: String, email: String?, password: String?): Boolean {
        try {
            val jo = JSONObject(response)
            try {
                // A present "error" key means the request failed
                val error = jo.getString("error")
                onError?.invoke(error, email)
            } catch (ignore: Exception) {

                // Reached only when getString found no usable "error" entry; the raw reply is
                // stored even if success later turns out to be "0".
                User.loginJson = jo.toString()

                try {
                    val result = jo.optJSONObject("result")
                    if (result != null) {
                        val abos = result.optJSONArray("abos")
                        if (abos != null) {
                            val subscriptions: MutableList<EpaperSubscription> = ArrayList()
                            // Each entry becomes an EpaperSubscription, and the names are
                            // overwritten per entry, so the last entry that carries them wins. Any
                            // exception in this block stops the loop and leaves
                            // User.epaperSubscriptions as it was.
                            for (i in 0 until abos.length()) {
                                val abo = abos.optJSONObject(i)
                                val epaperSubscription = EpaperSubscription(abo)
                                subscriptions.add(epaperSubscription)
                                try {
                                    User.firstName = abo.getString("firstname")
                                    User.lastName = abo.getString("lastname")
                                } catch (exception: Exception) {
                                    Log.d("error", exception.toString())
                                }
                            }
                            User.epaperSubscriptions = ArrayList(subscriptions)
                        }
                    }
                } catch (ignored: Exception) {
                    Log.d("error", ignored.toString())
                }

                try {
                    // Runs after the subscription loop, so top-level names override any names
                    // taken from the entries.
                    User.firstName = jo.getString("first_name")
                    User.lastName = jo.getString("last_name")
                } catch (ignored: Exception) {
                    Log.d("error", ignored.toString())
                }

                // Any other value fires no onFinish at all, including a missing key, which
                // optString turns into an empty string.
                when (jo.optString("success")) {
                    "1" -> {
                        User.isLoggedIn = true
                        User.setExpirationDate(jo.optString("expiration"))
                        if (email != null) {
                            User.email = email
                        }
                        if (password != null) {
                            User.password = password
                        }
                        // optInt yields 0 when userID is missing, so the id becomes "0";
                        // {"userID":42} gives "42".
                        User.id = jo.optInt("userID").toString()
                        User.save()
                        onFinish?.invoke(true)
                    }
                    "0" -> {
                        onFinish?.invoke(false)
                    }
                }

                val success: String = jo.optString("success")
                return success == "1"
            }
        } catch (ignore: Exception) {
            onError?.invoke(ignore.localizedMessage, email)
        }

        return false
    }

    fun login(email: String, password: String) {
        onStart?.invoke()
        APICallManager.shared().login(email, password) { response ->
            if (response != null) {
                parseResponse(response, email, password).let {
                    AnalyticsTracker.trackLogin(it)
                }
            } else {
                onError?.invoke("No data", email)
            }
        }
    }

    fun registerDigitalAccess(email: String, password: String, aboNr: String, name: String) {
        onStart?.invoke()
        APICallManager.shared().registerDigitalAccess(email, password, aboNr, name) { response ->
            if (response != null) {
                parseResponse(response, email, password)
            } else {
                onError?.invoke("No data", email)
            }
        }
    }

    fun register(email: String, password: String, firstName: String, lastName: String, address: String, zip: String, city: String, phone: String) {
        onStart?.invoke()
        APICallManager.shared()
            .register(email, password, firstName, lastName, address, zip, city, phone) { response ->
                if (response != null) {
                    parseResponse(response, email, password).let {
                        AnalyticsTracker.trackRegister(it)
                    }
                } else {
                    onError?.invoke("No data", email)
                }
            }
    }

    fun refresh() {
        onStart?.invoke()
        APICallManager.shared().refresh { response ->
            if (response != null) {
                // Refresh tracking ignores the parse result, while login and register pass it on.
                parseResponse(response, null, null).let {
                    AnalyticsTracker.trackRefresh()
                }
            } else {
                onError?.invoke("No data", User.email)
            }
        }
    }
}
