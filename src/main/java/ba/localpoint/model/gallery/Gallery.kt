/*
 * Gallery holds a gallery's title, cover image, id and list of GalleryItem entries, built either
 * from a JSON object or from a Parcel. The JSON constructor fills only the three strings and
 * leaves items empty, so items travel only through the Parcel path. writeToParcel and the Parcel
 * constructor must keep the same field order for a round trip to work.
 */
package ba.localpoint.model.gallery

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class Gallery : Parcelable {
    var title = ""
    var image = ""
    var id = ""
    var items = arrayListOf<GalleryItem>()

    /**
     * Each key is read on its own, so a missing key leaves only that field at its empty default.
     */
    constructor(jsonObject: JSONObject) {

        try {

            title = jsonObject.getString("title")

        } catch (e: Exception) {

        }

        try {

            image = jsonObject.getString("image_uri")

        } catch (e: Exception) {

        }

        try {

            id = jsonObject.getString("id")

        } catch (e: Exception) {

        }
    }

    /**
     * Reads in the order writeToParcel writes: title, image, id, then the item list.
     */
    constructor(parcel: Parcel) {
        title = parcel.readString()
        image = parcel.readString()
        id = parcel.readString()
        val list = parcel.readArrayList(GalleryItem.CREATOR.javaClass.classLoader)
        // A missing list keeps the empty default
        if (list != null) {
            @Suppress("UNCHECKED_CAST")
            items = list as ArrayList<GalleryItem>
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(title)
        writeString(image)
        writeString(id)
        // The items go out as an untyped array, and the Parcel constructor reads them back as a
        // list using the GalleryItem class loader.
        writeArray(items.toArray())
    }

    companion object CREATOR : Parcelable.Creator<Gallery> {
        override fun createFromParcel(parcel: Parcel): Gallery {
            return Gallery(parcel)
        }

        override fun newArray(size: Int): Array<Gallery?> {
            return arrayOfNulls(size)
        }
    }
}
