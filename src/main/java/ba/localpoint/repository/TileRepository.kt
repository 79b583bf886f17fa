/*
 * Builds the tile lists shown to the user from server JSON, and keeps the user's chosen "added"
 * tiles as Gson JSON under the key "addedTiles" in the "shared" preferences. fetch passes the
 * getTiles answer to addTiles, which decodes it and merges in fixed tiles, stored added tiles and
 * subscription checks. fetchAll decodes the getAllTiles answer into allTiles, then
 * bringAddedTilesToFront moves the stored added tiles to the front. addTile, reorderTile and
 * removeTile each read the stored list, change it and write it back, so later reads see their
 * changes.
 */
package ba.localpoint.repository

import android.content.Context
import android.util.Log
import ba.localpoint.App
import ba.localpoint.model.tile.Tile
import ba.localpoint.model.user.User
import ba.localpoint.utils.api.APICallManager
import ba.localpoint.utils.config.Config
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class TileRepository {
    /**
     * Replaced only by fetchAll after a successful parse, and read by bringAddedTilesToFront.
     */
    var allTiles: ArrayList<Tile> = ArrayList<Tile>()

    /**
     * Builds the list in this order: the given tiles, the top-news tile at index 0 unless
     * disabled, the decoded tiles, a pdf tile if none is present, the stored added tiles, the
     * subscription filter, a second pdf check, the support tile, and the logout tile when logged
     * in.
     */
    val addTiles = fun(jsonString: String, tiles: List<Tile>): List<Tile> {

        val decodedTiles = mutableListOf<Tile>(*tiles.toTypedArray())
        if (!Config.disableDefaultTile) {
            decodedTiles.add(0, Tile.getTopNews())
        }

        // If parsing fails partway, tiles decoded before the failure stay, and all later steps
        // still run.
        try {
            JSONArray(jsonString).let {
                (0 until it.length()).forEach { index ->
                    val item = it.getJSONObject(index)
                    val tile = Tile.init(item)

                    // Only one level of "children" is walked here; the array is kept on the parent
                    // as submenuTiles.
                    if (item.has("children")) {
                        val tiles: ArrayList<Tile> = java.util.ArrayList<Tile>()
                        val submenuTiles = item.getJSONArray("children")
                        (0 until submenuTiles.length()).forEach { ind ->
                            val subItem = submenuTiles.getJSONObject(ind)
                            tiles.add(Tile.init(subItem))
                        }
                        tile.submenuTiles = tiles;

                    }
                    decodedTiles.add(tile)

                }
            }
        } catch (e: Exception) {
            Log.d("", "")
        }
        // Matches on type only, so any tile sharing the default pdf tile's type counts as present.
        val defaultPdfTile = decodedTiles.firstOrNull { it.type == Tile.getPdf().type }
        if (defaultPdfTile == null) {
            decodedTiles.add(Tile.getPdf())
        }
        decodedTiles.addAll(fetchAdded())

        // Drop tiles that require an e-paper subscription the user does not have
        decodedTiles.removeAll {
            if (it.requireSubscription.isNullOrBlank()) {
                return@removeAll false
            }
            // A tile with a requirement is removed when no subscription's publisher matches it, or
            // when epaperSubscriptions is null.
            User.epaperSubscriptions?.filter { subscription ->
                subscription.publisher == it.requireSubscription
            }?.isEmpty() ?: true
        }

        // Second pdf check runs after the subscription filter, so a pdf tile removed there is
        // replaced by the default Tile.getPdf().
        decodedTiles.filter { it.type == Tile.getPdf().type }.let {
            if (it.isEmpty()) {
                decodedTiles.add(Tile.getPdf())
            }
        }
        decodedTiles.add(Tile.getSupportRequest())
        if (User.isLoggedIn) {
            decodedTiles.add(Tile.getLogout())
        }

        val seen = hashSetOf<String>()

        // seen.add returns false for a key already seen, so only the first tile with a given title
        // and id is kept. A stored added tile that matches a server tile is dropped at its later
        // position.
        return mutableListOf(*decodedTiles.filter {
            seen.add(it.title + it.id)
        }.toTypedArray())
    }

    fun fetchAll(completion: (tiles: List<Tile>) -> Unit) {
        APICallManager.shared().getAllTiles() { response ->
            val decodedTiles = ArrayList<Tile>()
            try {
                // A null response leaves allTiles as it was, and completion is still called below.
                response?.let { response ->
                    JSONArray(response).let {
                        (0 until it.length()).forEach { index ->
                            val item = it.getJSONObject(index)
                            val tile = Tile.init(item)

                            if (item.has("children")) {
                                val tiles: ArrayList<Tile> = java.util.ArrayList<Tile>()
                                val submenuTiles = item.getJSONArray("children")
                                (0 until submenuTiles.length()).forEach { ind ->
                                    val subItem = submenuTiles.getJSONObject(ind)
                                    tiles.add(Tile.init(subItem))
                                }
                                tile.submenuTiles = tiles;

                            }


                            decodedTiles.add(tile)
                        }
                    }
                    // allTiles is replaced only by a whole answer; without one it keeps its tiles.
                    allTiles = decodedTiles
                }
            } catch (e: Exception) {
                Log.d("", "")
            }

            // Runs after both success and failure, so the caller always gets a list built from the
            // current allTiles.
            completion(bringAddedTilesToFront())
        }

    }

    fun bringAddedTilesToFront(): ArrayList<Tile> {

        val final = ArrayList<Tile>()

        allTiles.forEach {
            val contains = fetchAdded().find { adt -> it.id == adt.id }
            if (contains != null) {
                it.isAdded = true
            }
            final.add(it)
        }

        val addedTiles = fetchAdded()
        // Removes every tile whose id matches a stored added tile, then inserts the stored list at
        // the front in stored order. The front entries are the stored copies, not the allTiles
        // objects marked above. Example: allTiles [A,B,C] with stored [C,A] gives [C,A,B].
        addedTiles.reversed().forEach {
            final.removeAll { tile ->
                tile.id == it.id
            }
        }
        final.addAll(0, addedTiles)

        return final

    }

    fun fetch(completion: (tiles: List<Tile>) -> Unit) {
        APICallManager.shared().getTiles() {
            // A null answer becomes "", which fails to parse, so the result holds only the fixed
            // and stored added tiles.
            completion(addTiles(it ?: "", emptyList()))
        }
    }

    /**
     * Returns an empty list when nothing is stored. Otherwise it removes repeated ids, keeping
     * each id's first entry.
     */
    private fun fetchAdded(): List<Tile> {
        val sp = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val previousAddedTiles = sp.getString("addedTiles", null)

        previousAddedTiles?.let {
            val listType = object : TypeToken<List<Tile>>() {}.type

            val tiles: MutableList<Tile> =
                Gson().fromJson<MutableList<Tile>>(previousAddedTiles, listType)

            val seen = hashSetOf<String>()

            return tiles.filter {
                seen.add(it.id)
            }

        }
        return listOf()
    }


    /**
     * Appends the tile at the end. If its id is already stored, the earlier entry stays and the
     * new one is dropped.
     */
    fun addTile(tile: Tile) {
        tile.isAdded = true
        val sp = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val editor = sp.edit()


        val gson = Gson()
        val previousAddedTiles = sp.getString("addedTiles", null)
        if (previousAddedTiles != null) {
            val listType = object : TypeToken<List<Tile>>() {}.type

            val tiles: MutableList<Tile> =
                gson.fromJson<MutableList<Tile>>(previousAddedTiles, listType)

            tiles.add(tile)

            val seen = hashSetOf<String>()
            editor.putString(
                "addedTiles", gson.toJson(tiles.filter {
                    seen.add(it.id)
                })
            )
        } else {
            editor.putString("addedTiles", gson.toJson(listOf(tile)))
        }


        editor.apply()
    }

    /**
     * Positions index the stored added list. Example: [A,B,C] with 0 to 2 becomes [B,C,A]. An
     * out-of-range index throws, is caught, and leaves the stored list unchanged.
     */
    fun reorderTile(fromPosition: Int, toPosition: Int) {
        val sp = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val editor = sp.edit()
        val gson = Gson()
        val previousAddedTiles = sp.getString("addedTiles", null)
        if (previousAddedTiles != null) {
            try {
                val listType = object : TypeToken<List<Tile>>() {}.type

                val tiles: MutableList<Tile> =
                    gson.fromJson<MutableList<Tile>>(previousAddedTiles, listType)
                val tile = tiles[fromPosition]
                tiles.removeAt(fromPosition)
                tiles.add(toPosition, tile)
                editor.putString("addedTiles", gson.toJson(tiles))
            } catch (e: Exception) {

            }
        }

        editor.apply()
    }

    fun removeTile(tile: Tile) {
        tile.isAdded = false
        val sp = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val editor = sp.edit()
        val gson = Gson()
        val previousAddedTiles = sp.getString("addedTiles", null)
        if (previousAddedTiles != null) {
            val listType = object : TypeToken<List<Tile>>() {}.type

            val tiles: MutableList<Tile> =
                gson.fromJson<MutableList<Tile>>(previousAddedTiles, listType)

            // Removes every entry with the tile's id. When nothing is stored, nothing is written.
            tiles.removeAll {
                it.id == tile.id
            }

            editor.putString("addedTiles", gson.toJson(tiles))
        }

        editor.apply()
    }
}
