/*
 * Wraps one PDF download. It times the download from start() until the downloader reports a
 * result, and it caches the latest progress so callers can poll it. The callbacks are vars, so
 * they can be swapped while the download runs.
 */
package ba.localpoint.utils.pdf

import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.analytics.AnalyticsTracker

class PDFDownloadOperation(
    val pdf: PDF,
    var onFinishDownload: ((String?) -> Unit)?,
    var onUpdateProgress: ((Int, Int) -> Unit)?
) : PDFArticleFileStoreDelegate {

    private val downloader = PDFArticleFileDownloader(pdf, this)

    var progress = 0
    var total = 0

    private var timestamp: Long = System.currentTimeMillis()

    fun start() {
        // Reset here so the measured time covers only this run.
        timestamp = System.currentTimeMillis()
        downloader.download()
    }

    override fun didDownload(filePath: String?) {
        trackTimeSpent()
        onFinishDownload?.invoke(filePath)
    }

    override fun didLoad(progress: Int, total: Int) {
        this.progress = progress
        this.total = total

        onUpdateProgress?.invoke(progress, total)
    }

    private fun trackTimeSpent() {
        val difference = System.currentTimeMillis() - timestamp
        // Nothing is tracked when the PDF has no date.
        val date = pdf.date ?: return
        AnalyticsTracker.trackTimeOnPDFDownload(date, difference)
    }

}
