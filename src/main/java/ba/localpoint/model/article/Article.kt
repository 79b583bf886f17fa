/*
 * Holds one article's fields, built either from a JSON object through update or restored from a
 * Parcel. update overwrites only the fields whose keys are present, and accepts fallback keys
 * (name, published_at, body), so it can be called again to merge partial JSON onto an existing
 * instance. writeToParcel and the Parcel constructor must keep the same field order. The two enums
 * are stored as their value codes and mapped back through their from functions.
 */
package ba.localpoint.model.article

import android.os.Parcel
import android.os.Parcelable

import ba.localpoint.utils.config.Config
import com.google.gson.annotations.SerializedName

import org.json.JSONArray
import org.json.JSONObject

class Article : Parcelable, ArticleStreamItem {

        /**
         * Stays NORMAL when neither JSON nor the parcel supplies a known layout code.
         */
        var ui: ArticleUI = ArticleUI.NORMAL
        @SerializedName("images")
        var galleryItems: ArrayList<ArticleGalleryItem> = ArrayList()
        @SerializedName("has_comments")
        var hasComments: ArticleCommentsStatus = ArticleCommentsStatus.DISABLED
        var id: String? = null
        var title: String? = null
        var description: String? = null
        var pro: String? = null
        var img: String? = null
        var date: String? = null
        var text: String? = null
        var openedFromFrame: Boolean = false
        var openedFromPushNotification: Boolean = false
        @SerializedName("share_url")
        var shareUrl: String? = null
        var thumbnail: String? = null

        /**
         * The declaration order does not follow the numbers, so only value is stored and compared,
         * never the ordinal; the SerializedName codes let Gson use the same strings.
         */
        enum class ArticleUI(val value: String) {
                @SerializedName("0") NORMAL("0"),
                @SerializedName("2") TITLE_BEFORE_IMAGE("2"),
                @SerializedName("1") TITLE_AFTER_IMAGE("1"),
                @SerializedName("3") TITLE_OVER_IMAGE("3"),
                @SerializedName("4") VIDEO("4");

                companion object {
                        fun from(value: String): ArticleUI {
                                // An unknown code falls back instead of failing: for example, "7"
                                // gives NORMAL.
                                return values().find { it.value == value } ?: NORMAL
                        }
                }
        }

        /**
         * Reads in exactly the order writeToParcel writes; moving a read on either side shifts
         * every later field onto the wrong property.
         */
        constructor(parcel: Parcel) {
                this.id = parcel.readString()
                this.title = parcel.readString()
                this.description = parcel.readString()
                this.ui = parcel.readString()?.let { ArticleUI.from(it) } ?: ArticleUI.NORMAL
                this.pro = parcel.readString()
                this.img = parcel.readString()
                this.date = parcel.readString()
                this.text = parcel.readString()
                // The booleans travel as ints, where 1 is true and anything else is false.
                this.openedFromFrame = parcel.readInt() == 1
                this.openedFromPushNotification = parcel.readInt() == 1
                this.shareUrl = parcel.readString()
                this.thumbnail = parcel.readString()
                // from stops with an exception if the int is not 0, 1 or 2.
                this.hasComments =
                        ArticleCommentsStatus.from(parcel.readInt())
                // A failing list read leaves an empty gallery instead of failing the whole
                // article.
                this.galleryItems =
                        try {
                                ArrayList<ArticleGalleryItem>().apply {
                                        parcel.readList(
                                                this,
                                                ArticleGalleryItem::class.java.classLoader
                                        )
                                }
                        } catch (e: Exception) {
                                ArrayList()
                        }
        }

        /**
         * Starts from the field defaults, so keys missing from json keep NORMAL, DISABLED, an
         * empty gallery and null strings.
         */
        constructor(json: JSONObject) {
                this.update(json)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(id)
                parcel.writeString(title)
                parcel.writeString(description)
                parcel.writeString(ui.value)
                parcel.writeString(pro)
                parcel.writeString(img)
                parcel.writeString(date)
                parcel.writeString(text)
                parcel.writeInt(if (openedFromFrame) 1 else 0)
                parcel.writeInt(if (openedFromPushNotification) 1 else 0)
                parcel.writeString(shareUrl)
                parcel.writeString(thumbnail)
                parcel.writeInt(hasComments.value)
                // Each item is a Parcelable ArticleGalleryItem, so readList can rebuild it with
                // that class's loader.
                parcel.writeList(galleryItems.toList())
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object {
                /**
                 * Android looks up this static CREATOR field to rebuild an Article from a Parcel;
                 * JvmField exposes it as a plain static field.
                 */
                @JvmField
                val CREATOR =
                        object : Parcelable.Creator<Article> {
                                override fun createFromParcel(parcel: Parcel): Article {
                                        return Article(parcel)
                                }

                                override fun newArray(size: Int): Array<Article?> {
                                        return arrayOfNulls(size)
                                }
                        }
        }

        fun update(json: JSONObject) {
                // JSONObject.getString turns numbers into text, so an id of 42 is stored as "42".
                if (json.has("id")) this.id = json.getString("id")

                // If both keys are present, title wins over name.
                if (json.has("title")) {
                        this.title = json.getString("title")
                } else if (json.has("name")) {
                        this.title = json.getString("name")
                }

                if (json.has("description")) this.description = json.getString("description")

                if (json.has("ui")) this.ui = ArticleUI.from(json.getString("ui"))

                if (json.has("pro")) this.pro = json.getString("pro")

                if (json.has("share_url")) this.shareUrl = json.getString("share_url")

                // An error in any element, such as an object without url, ends the loop. The items
                // added before it stay, and the later fields are still parsed.
                try {
                        if (json.has("images")) {
                                // A present images key replaces the gallery instead of appending
                                // to it.
                                this.galleryItems = ArrayList()
                                val json_images_array = json.getJSONArray("images")
                                for (i in 0..<json_images_array.length()) {
                                        // optJSONObject returns null for entries that are not
                                        // objects, so plain URL strings take the else branch.
                                        val json_image = json_images_array.optJSONObject(i)
                                        if (json_image != null) {
                                                // items with url and description
                                                val image_url = json_image.getString("url")
                                                val image =
                                                        ArticleGalleryItem(
                                                                image_url,
                                                                if (json_image.has("description"))
                                                                        json_image.getString(
                                                                                "description"
                                                                        )
                                                                else null
                                                        )
                                                // Deduplicates by URL, and the first occurrence
                                                // wins: for ["a.jpg",
                                                // {"url":"a.jpg","description":"x"}] only the first
                                                // entry is kept, with no description.
                                                if (
                                                        this.galleryItems
                                                                .filter { it.url == image_url }
                                                                .isEmpty()
                                                )
                                                        this.galleryItems.add(image)
                                        } else {
                                                // items with just url
                                                val image_url = json_images_array.getString(i)
                                                val image = ArticleGalleryItem(image_url, null)
                                                if (
                                                        this.galleryItems
                                                                .filter { it.url == image_url }
                                                                .isEmpty()
                                                )
                                                        this.galleryItems.add(image)
                                        }
                                }
                        }
                } catch (_: Exception) {}

                // date is preferred over published_at.
                if (json.has("date")) {
                        this.date = json.getString("date")
                } else if (json.has("published_at")) {
                        this.date = json.getString("published_at")
                }

                // text is preferred over body.
                if (json.has("text")) {
                        this.text = json.getString("text")
                } else if (json.has("body")) {
                        this.text = json.getString("body")
                }

                if (json.has("openedFromFrame"))
                        this.openedFromFrame = json.getBoolean("openedFromFrame")

                if (json.has("openedFromPushNotification"))
                        this.openedFromPushNotification =
                                json.getBoolean("openedFromPushNotification")

                // A JSON null read through getString comes back as the string "null"; only text is
                // turned into an empty string here.
                if (this.text == "null") this.text = ""

                if (json.has("thumbnail")) this.thumbnail = json.getString("thumbnail")

                if (json.has("img")) this.img = json.getString("img")

                // Reading the value as a string and then parsing it accepts both 1 and "1"; text
                // that is not a number throws out of update, and a number other than 0, 1 or 2
                // makes from throw.
                if (json.has("has_comments")) {
                        this.hasComments =
                                ArticleCommentsStatus.from(
                                        Integer.parseInt(json.getString("has_comments"))
                                )
                } else {
                        if (Config.UI.enableComments) {
                                this.hasComments = ArticleCommentsStatus.ENABLED
                        } else {
                                this.hasComments = ArticleCommentsStatus.DISABLED
                        }
                }
        }
}
