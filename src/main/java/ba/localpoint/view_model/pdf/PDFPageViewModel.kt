/*
 * Downloads the PDF held in the pdf LiveData and passes download progress and the finished file to
 * the caller's callbacks.
 */
package ba.localpoint.view_model.pdf

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.pdf.PDFDownloader

import java.io.File

import kotlin.concurrent.thread

class PDFPageViewModel: ViewModel() {
    val pdf = MutableLiveData<PDF>()

    private var didDownload: ((File) -> Unit)? = null
    private var didLoad: ((Int, Int) -> Unit)? = null

    var currentPdfPage: MutableLiveData<Int> = MutableLiveData<Int>().apply {
        value = 0
    }

    fun downloadPDF(didDownload: ((File) -> Unit)?, didLoad: ((Int, Int) -> Unit)?) {
        this.didDownload = didDownload
        this.didLoad = didLoad

        // Nothing happens while no PDF has been posted. A non-null path is checked on a new
        // thread, so didDownload runs off the main thread. A missing or unreadable file fires no
        // callback.
        pdf.value?.let {
            PDFDownloader.shared.download(it, { path ->
                path?.let {
                    thread {
                        val file = File(path)
                        if (file.exists() && file.canRead()) {
                            didDownload?.invoke(file)
                        }
                    }
                }
            }, { progress, total ->
                didLoad?.invoke(progress, total)
            })
        }
    }
}
