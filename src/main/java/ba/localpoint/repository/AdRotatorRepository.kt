/*
 * Loads rotator JSON and parses it into an AdRotator. When the held rotator has a url, that url is
 * fetched and the same instance is filled; otherwise the manager's default rotator call fills a
 * fresh one. A null response never calls completion.
 */
package ba.localpoint.repository

import ba.localpoint.model.ad_rotator.AdRotator
import ba.localpoint.parser.AdRotatorParser
import ba.localpoint.utils.api.APICallManager

class AdRotatorRepository(val adRotator: AdRotator? = null) {

    fun fetch(completion: (AdRotator)->Unit) {

        if(adRotator != null && adRotator!!.url != null) {
            APICallManager.shared().get(adRotator!!.url!!) { string ->
                if (string != null) {
                    completion(AdRotatorParser.parse(string, adRotator))
                }
            }
        } else {
            APICallManager.shared().getAdRotator { string ->
                if(string != null) {
                    completion(AdRotatorParser.parse(string, AdRotator()))
                }
            }
        }
    }
}
