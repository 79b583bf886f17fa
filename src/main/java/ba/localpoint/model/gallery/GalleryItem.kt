/*
 * GalleryItem holds one gallery entry's image, caption and thumbnail, filled from JSON or from a
 * Parcel and written back to a Parcel.
 */
package ba.localpoint.model.gallery

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class GalleryItem : Parcelable {

    var img = ""
    var caption = ""
    var thumbnail = ""

    /**
     * Each key is read separately, so a missing key leaves only that field as an empty string.
     */
    constructor(jsonObject: JSONObject) {

        try {

            img = jsonObject.getString("img")

        } catch (e: Exception) {

        }

        try {

            caption = jsonObject.getString("caption")

        } catch (e: Exception) {

        }

        try {

            thumbnail = jsonObject.getString("thumbnail")

        } catch (e: Exception) {

        }
    }

    /**
     * The read order must match writeToParcel: img, caption, then thumbnail.
     */
    constructor(parcel: Parcel) {
        img = parcel.readString()
        caption = parcel.readString()
        thumbnail = parcel.readString()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(img)
        writeString(caption)
        writeString(thumbnail)
    }

    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(parcel: Parcel): GalleryItem {
            return GalleryItem(parcel)
        }

        override fun newArray(size: Int): Array<GalleryItem?> {
            return arrayOfNulls(size)
        }
    }
}
