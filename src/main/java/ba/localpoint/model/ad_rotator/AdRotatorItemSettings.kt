/*
 * Holds three display flags for rotator ads, parsed from JSON string values. Each flag is
 * parcelled as one byte, 1 or 0. Every flag starts false and changes only when its key is present.
 * The parcel constructor reads the flags in the order writeToParcel writes them: openUrl,
 * showTitle, showIcons.
 */
package ba.localpoint.model.ad_rotator

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

class AdRotatorItemSettings() : Parcelable {

    var openUrl = false
    var showTitle = false
    var showIcons = false

    constructor(parcel: Parcel) : this() {
        // Any nonzero byte reads as true, which matches the 1 written for true.
        openUrl = parcel.readByte() != 0.toByte()
        showTitle = parcel.readByte() != 0.toByte()
        showIcons = parcel.readByte() != 0.toByte()
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject): this() {
        update(json)
    }

    /**
     * When parcel is null, every write is skipped and nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeByte(if (openUrl) 1.toByte() else 0.toByte())
        parcel?.writeByte(if (showTitle) 1.toByte() else 0.toByte())
        parcel?.writeByte(if (showIcons) 1.toByte() else 0.toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    @Throws(JSONException::class)
    fun update(json: JSONObject) {
        if (json.has("openUrl")) {
            // Only the exact text "1" gives true, and a numeric 1 also passes because getString
            // returns it as "1". Values such as "true", "0" or "yes" all give false.
            openUrl = (json.getString("openUrl") == "1")
        }

        if (json.has("showTitle")) {
            showTitle = (json.getString("showTitle") == "1")
        }

        if (json.has("showIcons")) {
            showIcons = (json.getString("showIcons") == "1")
        }
    }

    companion object CREATOR : Parcelable.Creator<AdRotatorItemSettings> {
        override fun createFromParcel(parcel: Parcel): AdRotatorItemSettings {
            return AdRotatorItemSettings(parcel)
        }

        override fun newArray(size: Int): Array<AdRotatorItemSettings?> {
            return arrayOfNulls(size)
        }
    }
}
