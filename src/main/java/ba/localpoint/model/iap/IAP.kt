/*
 * IAP reads a purchase offer's texts, id, corner radii and display colors from a JSON object in
 * its init block. Each field is read on its own, so a missing or malformed key leaves that field
 * at its default: an empty string, 0, or black. The id comes from "identifier" when present,
 * otherwise from "id". purchaseToken is never read from the JSON.
 */
package ba.localpoint.model.iap

import android.graphics.Color
import org.json.JSONObject

open class IAP(jsonObject: JSONObject) {
    var title = ""
    var id = ""
    var description1 = ""
    var description2 = ""
    var purchaseToken = ""
    var buttonTitle = ""
    var cellColor: Int
    var descriptionColor: Int
    var titleColor: Int
    var buttonColor: Int
    var buttonTitleColor: Int
    var cellRadius = 0
    var buttonCornerRadius = 0

    /**
     * The colors start as black, so any color key that is missing or fails to parse keeps black.
     */
    init {

        cellColor = Color.parseColor("#000000")
        descriptionColor = Color.parseColor("#000000")
        titleColor = Color.parseColor("#000000")
        buttonColor = Color.parseColor("#000000")
        buttonTitleColor = Color.parseColor("#000000")

        try {

            title = jsonObject.getString("title")

        } catch (e: Exception) {

        }

        try {

            // When "identifier" is missing, the catch tries "id", and id stays empty if both keys
            // are absent.
            id = jsonObject.getString("identifier")

        } catch (e: Exception) {

            // Fall back to "id" when "identifier" is missing
            try {

                id = jsonObject.getString("id")

            } catch (e: Exception) {

            }
        }

        try {

            description1 = jsonObject.getString("description1")

        } catch (e: Exception) {

        }

        try {

            description2 = jsonObject.getString("description2")

        } catch (e: Exception) {

        }

        try {

            buttonTitle = jsonObject.getString("buttonTitle")

        } catch (e: Exception) {

        }

        try {

            // getInt needs a numeric value, so a non-numeric value leaves the radius at 0.
            cellRadius = jsonObject.getInt("cellRadius")

        } catch (e: Exception) {

        }

        try {

            // The JSON key "buttonRadius" fills buttonCornerRadius.
            buttonCornerRadius = jsonObject.getInt("buttonRadius")

        } catch (e: Exception) {

        }

        try {

            // Color.parseColor throws on a string it cannot parse, such as "#12345" with five
            // digits, and the catch keeps black.
            cellColor = Color.parseColor(jsonObject.getString("cellColor"))

        } catch (e: Exception) {

        }

        try {

            descriptionColor = Color.parseColor(jsonObject.getString("descriptionColor"))

        } catch (e: Exception) {

        }

        try {

            titleColor = Color.parseColor(jsonObject.getString("titleColor"))

        } catch (e: Exception) {

        }

        try {

            buttonColor = Color.parseColor(jsonObject.getString("buttonColor"))

        } catch (e: Exception) {

        }

        try {

            buttonTitleColor = Color.parseColor(jsonObject.getString("buttonTitleColor"))

        } catch (e: Exception) {

        }
    }
}
