/*
 * Models a PDF item for the article stream that is built from JSON, passed between Android
 * components as a Parcelable, and written back out as JSON. update merges a JSONObject into the
 * fields. It accepts "name" in place of "title" and "img" in place of "thumbnail", and it appends
 * every "url", "pages" and "urls" entry to urls. isDownloaded then uses the first of those URLs as
 * a key into shared preferences to find a local file. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package ba.localpoint.model.pdf

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import ba.localpoint.App
import ba.localpoint.model.article.ArticleStreamItem
import com.google.gson.annotations.SerializedName
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PDF: Parcelable, ArticleStreamItem {

    /**
     * lateinit: the JSON constructor sets id only when the object has an "id" key, so reading it
     * otherwise throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    var title: String? = null
    var pro : String? = null
    var thumbnail: String? = null
    @SerializedName("json")
    var jsonString: String? = null
    var date: String? = null
    var fusionPublicID: String? = null
    var urls = ArrayList<String>()

    constructor(parcel: Parcel) {
        id = parcel.readString()
        title = parcel.readString()
        jsonString = parcel.readString()
        // Fills the existing urls list in place; read order (title, json, urls, pro, ...) follows
        // writeToParcel, not declaration order.
        parcel.readStringList(urls)
        pro = parcel.readString()
        thumbnail = parcel.readString()
        date = parcel.readString()
        fusionPublicID = parcel.readString()
    }

    constructor(json: JSONObject) {
        update(json)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(jsonString)
        parcel.writeStringList(urls)
        parcel.writeString(pro)
        parcel.writeString(thumbnail)
        parcel.writeString(date)
        parcel.writeString(fusionPublicID)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("id",id)
        json.put("title",title)
        json.put("date",date)
        json.put("pro",pro)
        json.put("thumbnail",thumbnail)
        json.put("fusionPublicID",fusionPublicID)
        // Only the first URL is written under "url", and jsonString is not included, so a PDF
        // rebuilt from this object through update holds at most one URL.
        json.put("url",urls.firstOrNull())
        return json
    }

    /**
     * Fields are overwritten only when their key is present, while URL entries are appended, never
     * replaced; {"url":"a","pages":["b","c"]} yields urls [a, b, c], and a second update with the
     * same object adds them again.
     */
    fun update(json: JSONObject) {

        if (json.has("id")) {
            id = json.getString("id")
        }

        // "title" wins when both "title" and "name" are present.
        if (json.has("title")) {
            title = json.getString("title")
        } else if (json.has("name")) {
            title = json.getString("name")
        }

        if (json.has("json")) {
            jsonString = json.getString("json")
        }

        if (json.has("date")) {
            date = json.getString("date")
        }

        if (json.has("pro")) {
            pro = json.getString("pro")
        }

        if (json.has("thumbnail")) {
            thumbnail = json.getString("thumbnail")
        } else if (json.has("img")) {
            thumbnail = json.getString("img")
        }

        if (json.has("fusionPublicID")) {
            fusionPublicID = json.getString("fusionPublicID")
        }

        if (json.has("url")) {
            urls.add(json.getString("url"))
        }

        if (json.has("pages")) {
            val pages = json.getJSONArray("pages")
            // When the array is empty the range 0..-1 is empty and nothing is added.
            for (i in 0..pages.length() - 1) {
                urls.add(pages.getString(i))
            }
        }

        if (json.has("urls")) {
            val pages = json.getJSONArray("urls")
            for (i in 0..pages.length() - 1) {
                urls.add(pages.getString(i))
            }
        }
    }

    fun isDownloaded(): Boolean {
        // The local file path of a downloaded PDF is stored under its first URL
        val sharedPreferences = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val url = urls.firstOrNull()
        // Returns true only when a first URL exists, a path is stored under it, and a file exists
        // at that path.
        if (url != null) {
            val path = sharedPreferences.getString(url, null)
            if (path != null) {
                val file = File(path)
                if (file.exists())
                    return true
            }
        }

        return false
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<PDF> {
            override fun createFromParcel(parcel: Parcel): PDF {
                return PDF(parcel)
            }

            override fun newArray(size: Int): Array<PDF?> {
                return arrayOfNulls(size)
            }
        }
    }

}
