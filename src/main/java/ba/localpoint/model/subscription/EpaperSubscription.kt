/*
 * Builds a subscription from JSON: a required publisher plus an expiration date taken from the
 * first key present among "to", "expire_at" and "expirationDate". The date is kept as the raw
 * string and also as a Date parsed by trying five patterns in turn. toJSON writes back only the
 * publisher and the raw string under "expirationDate", and that is one of the keys the constructor
 * accepts when reading.
 */
package ba.localpoint.model.subscription

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class EpaperSubscription {

    var publisher: String? = null
    var expirationDateString: String? = null
    var expirationDate: Date? = null

    constructor(jsonObject: JSONObject) {
        // getString throws JSONException when "publisher" is missing, so construction fails.
        publisher = jsonObject.getString("publisher")
        // The expiration date may come under one of several keys
        var expirationDateKey = ""
        try {

            // The call is only a probe: its exception on a missing key moves the search to the
            // next key.
            jsonObject.getString("to")
            expirationDateKey = "to"

        } catch (e: Exception) {

            try {

                jsonObject.getString("expire_at")
                expirationDateKey = "expire_at"

            } catch (e: Exception) {

                try {

                    jsonObject.getString("expirationDate")
                    expirationDateKey = "expirationDate"

                } catch (e: Exception) {

                }
            }

        }

        // If no key matched, this lookup fails and expirationDateString stays null, so no date is
        // parsed.
        try {
            expirationDateString = jsonObject.getString(expirationDateKey)
        } catch (e: Exception) {

        }
        // Try the known date formats one after another
        if (expirationDateString != null) {
            // The first pattern and the last pattern treat the trailing Z as literal text, so the
            // time is read in the device's default time zone; the patterns with ZZZZZ read an
            // offset from the string instead.
            var formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            try {
                expirationDate = formatter.parse(expirationDateString)
            } catch (e: ParseException) {

                formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                try {
                    expirationDate = formatter.parse(expirationDateString)
                } catch (e: ParseException) {

                    formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
                    try {

                        expirationDate = formatter.parse(expirationDateString)

                    } catch (e: ParseException) {

                        formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        try {
                            expirationDate = formatter.parse(expirationDateString)
                        } catch (e: ParseException) {
                            // If all five patterns fail, expirationDate stays null while
                            // expirationDateString keeps the raw text.
                            formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            try {
                                expirationDate = formatter.parse(expirationDateString)
                            } catch (e: ParseException) {

                            }
                        }
                    }
                }
            }
        }

    }

    fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("publisher", publisher)
        jsonObject.put("expirationDate", expirationDateString)
        return jsonObject
    }

}
