/*
 * Stand-in for AndroidPdfViewer's OnPageChangeListener (com.github.barteksc.pdfviewer.listener),
 * which no registry here serves in a form that runs on the JVM: told the zero-based page PDFView
 * shows whenever it changes, with the number of pages.
 */
package com.github.barteksc.pdfviewer.listener

fun interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}
