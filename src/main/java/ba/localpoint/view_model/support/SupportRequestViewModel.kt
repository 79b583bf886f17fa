/*
 * Collects device and subscription details for a support message and posts them through the shared
 * API manager, logging an analytics event only when the call reports success. Both send paths
 * build the same map: the OS name, the SDK level, the device model, a fixed app version string,
 * and the two expiration dates. Each date is formatted as yyyy-MM-dd HH:mm:ss, or replaced by
 * fallback text when unset. The user path passes success back to its caller. The error path takes
 * no callback and always files under the OTHER request type.
 */
package ba.localpoint.view_model.support

import android.os.Build
import androidx.lifecycle.ViewModel
import ba.localpoint.model.user.User
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.api.APICallManager
import ba.localpoint.view.support.ReqType
import java.text.SimpleDateFormat

class SupportRequestViewModel() : ViewModel() {

    fun send(message: String, email: String, type: String, completion: (success: Boolean) -> Unit) {

        // "osVersion" is the numeric SDK level, so the map's value type is declared as Any and
        // later string entries fit.
        val data = hashMapOf<String, Any>(
            "os" to "Android",
            "osVersion" to Build.VERSION.SDK_INT,
            "deviceType" to Build.MODEL,
            "appVersion" to "6.2 57"
        )

        // A set date becomes a string like year-month-day hour:minute:second, to the second. An
        // unset one stores readable text, so the key is always present in the payload.
        if (User.expirationDate != null) {
            data["subscriptionDate"] =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(User.expirationDate!!)
                    .toString()
        } else {
            data["subscriptionDate"] = "no subscription"
        }

        if (User.iapExpirationDate != null) {
            data["iapExpirationDate"] =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(User.iapExpirationDate!!)
                    .toString()
        } else {
            data["iapExpirationDate"] = "no iap subscription"
        }

        // The wrapper logs analytics before passing success on, so the caller's completion runs
        // after tracking has been requested, whether or not the call succeeded.
        APICallManager.shared().postSupportRequest(
            message,
            data,
            type,
            email,
            completion = { success ->
                if (success) {
                    AnalyticsTracker.trackSupportRequest(type)
                }
                completion(success)
            })
    }

    /**
     * Sends an error report with no callback to the caller. Nothing is logged when the post fails.
     */
    fun sendOnError(errorMessage: String, email: String?) {

        val data = hashMapOf<String, Any>(
            "os" to "Android",
            "osVersion" to Build.VERSION.SDK_INT,
            "deviceType" to Build.MODEL,
            "appVersion" to "6.2 57"
        )

        if (User.expirationDate != null) {
            data["subscriptionDate"] =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(User.expirationDate!!)
                    .toString()
        } else {
            data["subscriptionDate"] = "no subscription"
        }

        if (User.iapExpirationDate != null) {
            data["iapExpirationDate"] =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(User.iapExpirationDate!!)
                    .toString()
        } else {
            data["iapExpirationDate"] = "no iap subscription"
        }

        // A message of timeout is posted as ERROR: timeout, so error reports begin with a fixed
        // marker.
        val requestString = "ERROR: $errorMessage"

        // When the email is null, the literal noemail is used both as the sender address and as
        // the analytics value.
        if (email == null) {
            APICallManager.shared().postErrorSupportRequest(
                requestString,
                data,
                ReqType.OTHER.value.toString(),
                "noemail",
                completion = { success ->
                    if (success) {
                        AnalyticsTracker.trackErrorSupportRequest("noemail", errorMessage)
                    }
                })
        } else {
            APICallManager.shared().postErrorSupportRequest(
                requestString,
                data,
                ReqType.OTHER.value.toString(),
                email,
                completion = { success ->
                    if (success) {
                        AnalyticsTracker.trackErrorSupportRequest(email, errorMessage)
                    }
                })
        }
    }
}
