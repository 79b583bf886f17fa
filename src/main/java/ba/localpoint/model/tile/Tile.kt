/*
 * Describes a menu tile: a title, a type code stored as a numeric string, an optional URL, a
 * subscription marker and nested submenu tiles. It is passed between components as a Parcelable,
 * with submenu tiles parceled recursively. Built-in tiles come from the companion factories, which
 * pair a localized title with a TileType code. Tiles from the server come from init.
 */
package ba.localpoint.model.tile

import android.os.Parcel
import android.os.Parcelable
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import org.json.JSONObject

class Tile() : Parcelable {

    var title: String = ""
    var type: String = ""
    var url: String? = null
    var id: String = ""
    var submenuTiles = ArrayList<Tile>()
    var requireSubscription: String? = null
    var isAdded: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        type = parcel.readString()
        url = parcel.readString()
        id = parcel.readString()
        requireSubscription = parcel.readString()
        // isAdded travels as a single byte, 1 for true and 0 for false.
        isAdded = parcel.readByte() == 1.toByte()
        try {
            // Submenu tiles are written last as an array; filterIsInstance drops any non-Tile
            // entry, and a read failure leaves submenuTiles empty.
            val list = parcel.readArray(Tile.javaClass.classLoader)
            if (list != null) {
                submenuTiles = ArrayList(list.filterIsInstance<Tile>())
            }
        } catch (e: Exception) {

        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(type)
        parcel.writeString(url)
        parcel.writeString(id)
        parcel.writeString(requireSubscription)
        parcel.writeByte(if (isAdded) 1 else 0)

        // writeArray parcels each sub-tile through its own writeToParcel, so a whole tree of
        // submenus is written.
        parcel.writeArray(submenuTiles.toTypedArray())
    }

    /**
     * Maps each tile kind to its numeric code; negative codes belong to tiles built locally by the
     * factories below, and each factory stores the code as text, e.g. PDF becomes "13".
     */
    enum class TileType(val value: Int) {

        NONE(0),
        TOP_NEWS(-1),
        PDF(13),
        LINK(3),
        UI_SETTINGS(-2),
        SETTINGS(-3),
        AR(-4),
        LOGOUT(345),
        GALLERY(16),
        CATEGORY(14),
        SUPPORT_REQUEST(17);

        companion object {
            /**
             * Returns null when no entry has the value, e.g. from(5).
             */
            fun from(findValue: Int): TileType? = values().find { it.value == findValue }
        }
    }

    /**
     * Naming the companion CREATOR makes it the static creator field that Android's Parcelable
     * machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<Tile> {

        override fun createFromParcel(parcel: Parcel): Tile {
            return Tile(parcel)
        }

        override fun newArray(size: Int): Array<Tile?> {
            return arrayOfNulls(size)
        }

        fun getTopNews(): Tile {
            val tile = Tile()
            tile.title = Strings.top_news
            tile.type = TileType.TOP_NEWS.value.toString()
            return tile
        }

        fun getUiSettings(): Tile {
            val tile = Tile()
            tile.title = Strings.ui_settings
            tile.type = TileType.UI_SETTINGS.value.toString()
            return tile
        }

        fun getSettings(): Tile {
            val tile = Tile()
            tile.title = Strings.settings
            tile.type = TileType.SETTINGS.value.toString()
            return tile
        }

        fun getAr(): Tile {
            val tile = Tile()
            tile.title = Strings.ar
            tile.type = TileType.AR.value.toString()
            return tile
        }

        fun getPdf(): Tile {
            val tile = Tile()
            tile.title = Strings.e_paper
            // The e-paper tile takes its URL from configuration instead of from server data.
            tile.url = Config.epaper.url
            tile.type = TileType.PDF.value.toString()
            return tile
        }

        fun getLogout(): Tile {
            val tile = Tile()
            tile.title = Strings.logout
            tile.type = TileType.LOGOUT.value.toString()
            return tile
        }

        fun getSupportRequest(): Tile {
            val tile = Tile()
            tile.title = Strings.supportRequest
            tile.type = "20"
            tile.type = TileType.SUPPORT_REQUEST.value.toString()
            return tile
        }

        fun init(json: JSONObject): Tile {
            // "name" and "id" are required; getString throws JSONException if either is missing.
            val title = json.getString("name")
            // getString also returns a numeric "type" in text form, so 13 becomes "13".
            val type = if (json.optString("type") != null) json.getString("type") else json.getInt("type").toString()
            var url = ""
            // "url" takes precedence over "link"; with neither present, url is the empty string
            // rather than null.
            if (json.has("url"))
                url = json.getString("url")
            else if (json.has("link"))
                url = json.getString("link")

            // optString yields an empty string when "requiresSubscription" is absent, so
            // requireSubscription is never null after init.
            val requireSubscription = json.optString("requiresSubscription")
            val id = json.getString("id")
            // init reads no submenu entries, so submenuTiles stays empty and isAdded stays false.
            val newTile = Tile()
            newTile.title = title
            newTile.type = type
            newTile.url = url
            newTile.id = id
            newTile.requireSubscription = requireSubscription

            return newTile
        }
    }
}
