/*
 * Keeps page bookmarks in the "shared" SharedPreferences as one JSON string under "bookmarks",
 * which maps each PDF id to an array of bookmark objects. Every method re-reads that string, edits
 * the parsed JSONObject and writes the whole object back with apply, so entries for other PDFs are
 * carried along. Bookmarks are matched by pageNumber alone.
 */
package ba.localpoint.repository

import android.content.Context
import ba.localpoint.App
import ba.localpoint.model.bookmark.Bookmark
import org.json.JSONArray
import org.json.JSONObject

class BookmarkRepository(private val pdfID: String) {

    /**
     * Flattens every stored PDF's array into one list and reverses the whole thing, so arrays [a1,
     * a2] and [b1] come back as [b1, a2, a1]. fetchAll ignores pdfID, and with nothing stored it
     * returns an empty list.
     */
    fun fetchAll(): List<Bookmark> {
        val bookmarks = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("bookmarks", null)

        if (bookmarks != null) {
            val list = mutableListOf<Bookmark>()
            val jsonObj = JSONObject(bookmarks)
            val iterator = jsonObj.keys()

            while (iterator.hasNext()) {
                jsonObj.optJSONArray(iterator.next())?.let {
                    for (i in 0 until it.length())
                        list.add(Bookmark.CREATOR.create(it.optJSONObject(i)))
                }
            }

            return list.reversed()
        }

        return mutableListOf()
    }

    fun fetch(): List<Bookmark> {
        val bookmarks = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("bookmarks", null)

        if (bookmarks != null) {
            val list = mutableListOf<Bookmark>()
            // optJSONArray gives null when this PDF has no entry, which yields an empty list.
            val jsonArray = JSONObject(bookmarks).optJSONArray(pdfID)

            jsonArray?.let {
                for (i in 0 until it.length()) {
                    list.add(Bookmark.CREATOR.create(it.optJSONObject(i)))
                }
            }

            // The list is reversed so the most recently added bookmark comes first.
            return list.reversed()
        }

        return mutableListOf()
    }

    fun add(bookmark: Bookmark) {
        val bookmarks = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("bookmarks", null)

        if (bookmarks != null) {
            val jsonObj = JSONObject(bookmarks)
            val jsonArray = jsonObj.optJSONArray(pdfID)

            if (jsonArray != null) {
                var alreadyBookmarked = false

                for (i in 0 until jsonArray.length()) {
                    val b = Bookmark.CREATOR.create(jsonArray.optJSONObject(i))

                    // A page that is already bookmarked is not added again, so adding page 5 twice
                    // keeps one entry.
                    if (bookmark.pageNumber == b.pageNumber) {
                        alreadyBookmarked = true
                        break
                    }
                }

                if (alreadyBookmarked.not()) {
                    jsonArray.put(bookmark.toJSON())
                }

                // The stored string is rewritten even when nothing was added.
                val editor = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit()
                editor.putString("bookmarks", jsonObj.toString())
                editor.apply()
            } else {
                // For the first bookmark of this PDF, a new one-element array is put under pdfID.
                val newJSONArray = JSONArray()
                newJSONArray.put(bookmark.toJSON())

                jsonObj.put(pdfID, newJSONArray)

                val editor = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit()
                editor.putString("bookmarks", jsonObj.toString())
                editor.apply()
            }
        } else {
            // When no bookmarks are stored at all, the whole object is created here.
            val jsonObj = JSONObject()
            val jsonArray = JSONArray()
            jsonArray.put(bookmark.toJSON())

            jsonObj.put(pdfID, jsonArray)

            val editor = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit()
            editor.putString("bookmarks", jsonObj.toString())
            editor.apply()
        }
    }

    fun delete(bookmark: Bookmark) {
        val bookmarks = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("bookmarks", null)

        if (bookmarks != null) {
            val jsonObj = JSONObject(bookmarks)
            val jsonArray = jsonObj.optJSONArray(pdfID)

            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    val b = Bookmark.CREATOR.create(jsonArray.optJSONObject(i))

                    if (bookmark.pageNumber == b.pageNumber) {
                        // Only the first entry with a matching page is removed. The loop stops
                        // right after, so the shifted indexes are never read.
                        jsonArray.remove(i)
                        break
                    }
                }

                // apply writes asynchronously. When no array exists for pdfID, nothing is written.
                val editor = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE).edit()
                editor.putString("bookmarks", jsonObj.toString())
                editor.apply()
            }
        }
    }
}
