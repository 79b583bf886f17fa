/*
 * Models an ad rotator entry in the article stream, filled from JSON and passed between components
 * as a Parcelable. settings, url, title and height go into the parcel in one fixed order, and the
 * parcel constructor reads them back in that same order. feed is never parcelled, so it is empty
 * after a round trip. update never sets settings.
 */
package ba.localpoint.model.ad_rotator

import android.os.Parcel
import android.os.Parcelable

import ba.localpoint.model.article.ArticleStreamItem

import org.json.JSONException
import org.json.JSONObject

class AdRotator() : Parcelable, ArticleStreamItem {

    var settings: AdRotatorItemSettings? = null
    var feed = ArrayList<AdRotatorItem>()
    var url: String? = null
    var title: String? = null
    /**
     * The default of 300 stays whenever the JSON has no "height" key.
     */
    var height = 300

    constructor(parcel: Parcel) : this() {
        settings = parcel.readParcelable(AdRotatorItemSettings::class.java.classLoader)
        url = parcel.readString()
        title = parcel.readString()
        height = parcel.readInt()
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject): this() {
        update(json)
    }

    @Throws(JSONException::class)
    fun update(json: JSONObject) {
        if (json.has("url")) {
            url = json.getString("url")
        }
        if (json.has("title")) {
            title = json.getString("title")
        }
        if (json.has("height")) {
            // getString also returns a number as text, so both "250" and 250 become 250. A
            // non-numeric string throws NumberFormatException.
            height = json.getString("height").toInt()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(settings, flags)
        parcel.writeString(url)
        parcel.writeString(title)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<AdRotator> {
        override fun createFromParcel(parcel: Parcel): AdRotator {
            return AdRotator(parcel)
        }

        override fun newArray(size: Int): Array<AdRotator?> {
            return arrayOfNulls(size)
        }
    }
}
