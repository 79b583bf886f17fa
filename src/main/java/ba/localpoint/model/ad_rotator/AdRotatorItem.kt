/*
 * Holds one ad from a rotator feed, built from JSON through update and parcelled as ten nullable
 * strings. update only overwrites fields whose key is present. Calling it again with partial JSON
 * therefore merges into the existing values instead of clearing them. Email, share URL, phone
 * number, maps URL, URL and height also skip empty strings and keep their previous value.
 * writeToParcel and the parcel constructor must list the fields in the same order, because a
 * parcel carries no field names.
 */
package ba.localpoint.model.ad_rotator

import android.os.Parcel
import android.os.Parcelable

import ba.localpoint.model.article.ArticleStreamItem

import org.json.JSONException
import org.json.JSONObject

class AdRotatorItem() : Parcelable, ArticleStreamItem {
    var settings: AdRotatorItemSettings? = null
    var id: String? = null
    var category: String? = null
    var email: String? = null
    var image: String? = null
    var shareUrl: String? = null
    var phoneNumber: String? = null
    var url: String? = null
    var mapsUrl: String? = null
    /**
     * Unlike AdRotator.height, this height is kept as the raw string, and parsing it is left to
     * whoever reads it.
     */
    var height: String? = null
    var title: String? = null

    @Throws(JSONException::class)
    constructor(json: JSONObject) : this() {
        update(json)
    }

    /**
     * Fields are read in the same order writeToParcel writes them; settings is not parcelled, so
     * it is null after a round trip.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        category = parcel.readString()
        email = parcel.readString()
        image = parcel.readString()
        shareUrl = parcel.readString()
        phoneNumber = parcel.readString()
        url = parcel.readString()
        mapsUrl = parcel.readString()
        height = parcel.readString()
        title = parcel.readString()
    }

    @Throws(JSONException::class)
    fun update(json: JSONObject) {
        // id, category and title are copied even when empty, unlike the fields handled below.
        if (json.has("id")) {
            id = json.getString("id")
        }

        if (json.has("category")) {
            category = json.getString("category")
        }

        if (json.has("title")) {
            title = json.getString("title")
        }

        if (json.has("email")) {
            // An empty "email" is ignored, so on a fresh object "email":"" leaves email null.
            val valueEmail = json.getString("email")
            if (valueEmail.isNotEmpty()) {
                email = valueEmail
            }
        }

        // "preview" is read only when the "image" key is absent. If "image" is present but empty,
        // the empty string is stored and "preview" is not used.
        if (json.has("image")) {
            image = json.getString("image")
        } else if (json.has("preview")) {
            image = json.getString("preview")
        }

        if (json.has("share_url")) {
            val valueShareUrl = json.getString("share_url")
            if (valueShareUrl.isNotEmpty()) {
                shareUrl = valueShareUrl
            }
        }

        if (json.has("phone_number")) {
            val valuePhoneNumber = json.getString("phone_number")
            if (valuePhoneNumber.isNotEmpty()) {
                phoneNumber = valuePhoneNumber
            }
        }

        if (json.has("maps_url")) {
            val valueMapsUrl = json.getString("maps_url")
            if (valueMapsUrl.isNotEmpty()) {
                mapsUrl = valueMapsUrl
            }
        }

        // url follows the same rule: a present but empty value keeps the earlier url, or null on a
        // fresh object.
        if (json.has("url")) {
            val valueUrl = json.getString("url")
            if (valueUrl.isNotEmpty()) {
                url = valueUrl
            }
        }

        if (json.has("height")) {
            val valueHeight = json.getString("height")
            if (valueHeight.isNotEmpty()) {
                height = valueHeight
            }
        }
    }

    /**
     * Any field added here must be read at the same position in the parcel constructor, or every
     * later field shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(category)
        parcel.writeString(email)
        parcel.writeString(image)
        parcel.writeString(shareUrl)
        parcel.writeString(phoneNumber)
        parcel.writeString(url)
        parcel.writeString(mapsUrl)
        parcel.writeString(height)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdRotatorItem> = object : Parcelable.Creator<AdRotatorItem> {
            override fun createFromParcel(parcel: Parcel): AdRotatorItem {
                return AdRotatorItem(parcel)
            }

            override fun newArray(size: Int): Array<AdRotatorItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
