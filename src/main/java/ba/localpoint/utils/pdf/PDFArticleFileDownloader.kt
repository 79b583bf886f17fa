/*
 * Downloads an article PDF and reports its local path to a delegate. If the PDF is already
 * downloaded, the path stored in the "shared" preferences under its first URL is reused. Otherwise
 * the listener callbacks copy the fetched file, save its path under that URL and notify the
 * delegate.
 */
package ba.localpoint.utils.pdf

import android.content.Context
import androidx.core.content.edit
import ba.localpoint.App
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.createPDFFolder
import com.github.barteksc.pdfviewer.util.FileUtils
import es.voghdev.pdfviewpager.library.RemotePDFViewPager
import es.voghdev.pdfviewpager.library.remote.DownloadFile
import java.io.File
import java.io.FileInputStream

class PDFArticleFileDownloader(
    val pdf: PDF,
    val delegate: PDFArticleFileStoreDelegate?
) : DownloadFile.Listener {

    /**
     * Assigned only on the download branch of download(), so reading it before then throws.
     */
    lateinit var remotePDFViewPager: RemotePDFViewPager

    fun download() {
        val preferences = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        val storedFilePath = preferences.getString(pdf.urls.first(), null)
        val isDownloaded = pdf.isDownloaded()

        if (isDownloaded) {
            delegate?.didDownload(storedFilePath)
        } else if (!isDownloaded) {
            // Passing this as the listener routes the fetch's progress, success and failure to the
            // overrides below.
            remotePDFViewPager = RemotePDFViewPager(App.context, pdf.urls.first(), this)
        }
    }

    override fun onSuccess(url: String?, destinationPath: String?) {
        // When either value is null, the delegate gets no call at all.
        if (url != null && destinationPath != null) {
            // copy the downloaded file under a new name into the PDF folder
            val originalFile = File(destinationPath)
            val newFile = File(createPDFFolder(), "${pdf.date}${pdf.id}.pdf")
            newFile.createNewFile()
            FileUtils.copy(FileInputStream(originalFile), newFile)
            val preferences = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
            preferences.edit {
                // Keyed by the URL, so a later download() finds this path through
                // pdf.urls.first().
                putString(url, newFile.absolutePath)
            }
            delegate?.didDownload(newFile.absolutePath)
        }
    }

    override fun onFailure(e: Exception?) {
        delegate?.didDownload(null)
    }

    override fun onProgressUpdate(progress: Int, total: Int) {
        delegate?.didLoad(progress, total)
    }
}
