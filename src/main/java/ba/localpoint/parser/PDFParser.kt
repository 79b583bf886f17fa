/*
 * Parses the "editions" array into PDF objects and calls handler once, synchronously. A missing
 * "editions" key or any parse error gives an empty or partial list.
 */
package ba.localpoint.parser

import ba.localpoint.model.pdf.PDF
import org.json.JSONObject

class PDFParser {

    companion object {
        fun parse(string: String, handler: (ArrayList<PDF>) -> Unit) {
            val items : ArrayList<PDF> = ArrayList()

            try {

                val json = JSONObject(string)
                val feed = json.getJSONArray("editions")

                val count = feed.length()
                for(i in 0 until count){
                    val oFeed = feed.getJSONObject(i)
                    items.add(PDF(oFeed))
                }

            } catch (e : Exception) {}

            handler(items)
        }
    }
}
