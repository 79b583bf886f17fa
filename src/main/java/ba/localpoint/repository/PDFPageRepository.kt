/*
 * Loads the page list of a PDF, stores it on the PDF through update and then signals completion.
 */
package ba.localpoint.repository

import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.api.APICallManager
import org.json.JSONObject

object PDFPageRepository {

    fun fetch(pdf: PDF, completion: () -> Unit) {
        // A PDF without a jsonString throws NullPointerException before any request is sent.
        APICallManager.shared().get(pdf.jsonString ?: throw  NullPointerException()) { strData ->
            // The response is only checked for null; the page list is a fixed sample.
            strData?.let {
                val jsonObj = JSONObject(
                    "{\"pages\":[\n" +
                            "    \"http://files.example/upl/pdftest/1_split_WYN_rid.pdf\",\n" +
                            "    \"http://files.example/upl/pdftest/17_split_WYN_rid.pdf\"]\n" +
                            "    }"
                )
                pdf.update(jsonObj)
            }

            // This also runs after a null reply, so completion does not mean that pages were set.
            completion()
        }
    }
}
