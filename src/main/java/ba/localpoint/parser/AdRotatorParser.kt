/*
 * Fills an AdRotator from a JSON string. If an instance is passed in, that instance is filled;
 * otherwise a new one is made. Settings are set only when present, and the feed is replaced with
 * one item per "feed" entry.
 */
package ba.localpoint.parser

import ba.localpoint.model.ad_rotator.AdRotator
import ba.localpoint.model.ad_rotator.AdRotatorItem
import ba.localpoint.model.ad_rotator.AdRotatorItemSettings
import org.json.JSONObject

class AdRotatorParser {

    companion object {
        fun parse(string: String, adRotator: AdRotator?) : AdRotator {

            var adRotator = if (adRotator != null)
                adRotator
            else
                AdRotator()

            // Parse errors are swallowed. A missing "feed" array throws before settings are read,
            // so the rotator comes back unchanged.
            try {

                val json = JSONObject(string)
                val feed = json.getJSONArray("feed")

                if(json.has("settings"))
                    adRotator.settings = AdRotatorItemSettings(json.getJSONObject("settings"))

                val items : ArrayList<AdRotatorItem> = ArrayList()

                val count = feed.length()
                for(i in 0 until count){
                    val oFeed = feed.getJSONObject(i)
                    items.add(AdRotatorItem(oFeed))
                }

                // The feed is swapped only after every entry has parsed, so one bad entry keeps
                // the previous feed.
                adRotator.feed = items

            } catch (e : Exception) {}

            return adRotator
        }
    }
}
