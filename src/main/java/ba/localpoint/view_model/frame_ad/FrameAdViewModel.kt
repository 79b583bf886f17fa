/*
 * Requests an ad by id through the shared APICallManager, parses the response string as JSON into
 * a FrameAd and publishes it in frameAd.
 */
package ba.localpoint.view_model.frame_ad

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.model.frames.FrameAd
import ba.localpoint.utils.api.APICallManager

import org.json.JSONObject

class FrameAdViewModel: ViewModel() {

    var frameAd: MutableLiveData<FrameAd> = MutableLiveData()

    fun fetchAdData(adId: String) {
        APICallManager.shared().getAdData(adId = adId) { responseString ->
            responseString?.let {
                val jObject = JSONObject(responseString)
                val frameAdObject = FrameAd(jObject)
                frameAd.value = frameAdObject

            }
        }
    }
}
