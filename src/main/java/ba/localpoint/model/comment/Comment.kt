/*
 * Builds a user comment from JSON and sends it through Android parcels. The JSON path runs through
 * update, which fills the lateinit fields. The parcel constructor reads the fields back in the
 * same order that writeToParcel writes them.
 */
package ba.localpoint.model.comment

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import org.json.JSONObject

class Comment : Parcelable {

    lateinit var id: String
    lateinit var text: String
    lateinit var date: Date
    lateinit var username: String


    constructor (json: JSONObject) {
        update(json)
    }

    private fun update (json: JSONObject) {
        id = if (json.optString("comment_id") != null ) json.optString("comment_id") else  ""
        text = if (json.optString("text") != null ) json.optString("text") else  ""
        var usernamePom = json.optString("username")
        if(usernamePom != null){
            // A missing or blank username becomes "Anonymous".
            username = if(usernamePom.isNullOrBlank()) "Anonymous" else usernamePom
        }
        var dateString = json.optString("created_date")
        if(dateString != null){
            // created_date is given in seconds
            var timestamp = dateString.toLong();
            // Multiplies by 1000 to turn seconds into milliseconds, so "1500000000" becomes
            // 1500000000000. A missing or non-numeric value makes toLong throw
            // NumberFormatException.
            date = Date(timestamp*1000)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeLong(date.time)
        parcel.writeString(username)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * If a string read back is null, that lateinit field stays unset, and reading it later throws.
     */
    constructor(parcel: Parcel) {
        parcel.readString()?.let { id = it }
        parcel.readString()?.let { text = it }
        date = Date(parcel.readLong())
        parcel.readString()?.let { username = it }
    }

}
