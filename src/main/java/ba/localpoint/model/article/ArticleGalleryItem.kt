/*
 * Holds one gallery image URL with an optional caption, parcelled as two strings, the url first
 * and then the description.
 */
package ba.localpoint.model.article

import android.os.Parcel
import android.os.Parcelable

data class ArticleGalleryItem(
    val url: String,
    val description: String?
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(description)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ArticleGalleryItem> {
        override fun createFromParcel(parcel: Parcel) = ArticleGalleryItem(parcel)
        override fun newArray(size: Int): Array<ArticleGalleryItem?> = arrayOfNulls(size)
    }
}
