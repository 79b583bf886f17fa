/*
 * Process-wide registry of running PDF downloads, holding at most one operation per PDF id.
 */
package ba.localpoint.utils.pdf

import ba.localpoint.model.pdf.PDF

class PDFDownloader {

    private val operations = arrayListOf<PDFDownloadOperation>()

    companion object {
        val shared = PDFDownloader()
    }

    fun download(
        pdf: PDF,
        onFinishDownload: ((String?) -> Unit)?,
        onUpdateProgress: ((Int, Int) -> Unit)?
    ) {
        // already in progress
        operations.find { it.pdf.id == pdf.id }?.let { exists ->
            exists.onUpdateProgress = onUpdateProgress
            // Both callbacks are replaced, so only the latest caller for this id is notified; the
            // new finish callback still removes the entry first.
            exists.onFinishDownload = {
                operations.removeAll { operation -> operation.pdf.id == pdf.id }
                onFinishDownload?.invoke(it)
            }
        } ?: run {
            val operation = PDFDownloadOperation(
                pdf,
                {
                    operations.removeAll { it.pdf.id == pdf.id }
                    onFinishDownload?.invoke(it)
                },
                onUpdateProgress
            )
            // Added before start(), because an already-downloaded PDF finishes synchronously
            // inside start() and its finish callback must find this entry to remove it.
            operations.add(operation)
            operation.start()
        }
    }

    fun getProgress(pdf: PDF): Int {
        // Returns 0 when no download for this id is running.
        return operations.find { it.pdf.id == pdf.id }?.progress ?: 0
    }

    fun getTotal(pdf: PDF): Int {
        return operations.find { it.pdf.id == pdf.id }?.total ?: 0
    }
}
