/*
 * Fetches the PDF list from a fixed URL and parses it with PDFParser. isFetching keeps requests
 * from overlapping.
 */
package ba.localpoint.repository

import ba.localpoint.model.pdf.PDF
import ba.localpoint.parser.PDFParser
import ba.localpoint.utils.api.APICallManager

class PDFRepository(private val url: String) {

    var isFetching = false

    fun fetch(completion: (ArrayList<PDF>) -> Unit) {
        // A call made while a request is in flight returns at once, and its completion is never
        // invoked.
        if (isFetching.not()) {
            isFetching = true

            APICallManager.shared().get(url) { strData ->
                if (strData != null) {
                    PDFParser.parse(strData.toString()) {
                        isFetching = false
                        completion(it)
                    }
                } else {
                    isFetching = false
                    completion(arrayListOf())
                }
            }
        }
    }
}
