/*
 * Holds one bookmarked PDF page and the time it was added, and converts it both ways with JSON
 * (toJSON and CREATOR.create) and with Android parcels (writeToParcel and the Parcel constructor).
 * Both paths store the date as epoch milliseconds. The parcel constructor must read the fields in
 * the same order that writeToParcel writes them: date, page, ID, thumbnail, then the nested PDF.
 */
package ba.localpoint.model.bookmark

import android.os.Parcel
import android.os.Parcelable
import ba.localpoint.model.pdf.PDF
import java.util.Date
import org.json.JSONObject

data class Bookmark(
        val addedDate: Date,
        val pageNumber: Int,
        val pdfID: String?,
        val pdfThumbnail: String?,
        val pdf: PDF?): Parcelable {


    constructor(parcel: Parcel) : this(
            Date(parcel.readLong()),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(PDF::class.java.classLoader))

    fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("addedDate", this.addedDate.time)
        obj.put("pageNumber", this.pageNumber)
        obj.put("pdfID", this.pdfID)
        obj.put("pdfThumbnail", this.pdfThumbnail)
        // When pdf is null, put removes the key, so create later finds no pdf object and gives a
        // null PDF.
        obj.put("pdf", this.pdf?.toJSON())
        return obj
    }




    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(addedDate.time)
        parcel.writeInt(pageNumber)
        parcel.writeString(pdfID)
        parcel.writeString(pdfThumbnail)
        parcel.writeParcelable(pdf, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Bookmark> {
        override fun createFromParcel(parcel: Parcel): Bookmark {
            return Bookmark(parcel)
        }

        override fun newArray(size: Int): Array<Bookmark?> {
            return arrayOfNulls(size)
        }

        fun create(jsonObject: JSONObject): Bookmark {
            // Missing keys default to 0, which gives the epoch date and page 0.
            val date = Date(jsonObject.optLong("addedDate"))
            val pageNumber = jsonObject.optInt("pageNumber")

            val pdfObj = jsonObject.optJSONObject("pdf")
            val pdf = pdfObj?.let { PDF(it) }

            // When the key is missing, optString returns an empty string, not null, so a round
            // trip can turn a null ID or thumbnail into "".
            val pdfID = jsonObject.optString("pdfID")
            val pdfThumbnail = jsonObject.optString("pdfThumbnail")

            return Bookmark(date, pageNumber, pdfID, pdfThumbnail, pdf)
        }
    }

}
