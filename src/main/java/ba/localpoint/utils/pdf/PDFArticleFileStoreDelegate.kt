package ba.localpoint.utils.pdf

interface PDFArticleFileStoreDelegate {

    fun didLoad(progress: Int, total: Int)

    /**
     * Receives a null path when a downloaded PDF has no stored entry, or when the download fails.
     */
    fun didDownload(filePath: String?)

}
