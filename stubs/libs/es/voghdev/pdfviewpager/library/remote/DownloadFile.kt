/*
 * Stand-in for voghDev's PdfViewPager (es.voghdev.pdfviewpager.library), which no registry here
 * serves: a download of one URL into one local file, told to a Listener as it goes.
 * Offers what the app uses: DownloadFile.Listener with onSuccess(url, destinationPath),
 * onFailure(Exception) and onProgressUpdate(progress, total); and download(url, destinationPath).
 */
package es.voghdev.pdfviewpager.library.remote

interface DownloadFile {

    /** Fetches [url] into the file at [destinationPath], telling the listener how it goes. */
    fun download(url: String, destinationPath: String)

    interface Listener {
        /** The whole of [url] is in the file at [destinationPath]. */
        fun onSuccess(url: String?, destinationPath: String?)

        /** The download stopped with [e]; no file is left at the destination. */
        fun onFailure(e: Exception?)

        /** [progress] bytes of [total] have arrived; total is 0 while the size is unknown. */
        fun onProgressUpdate(progress: Int, total: Int)
    }
}
