/*
 * Stand-in for AndroidPdfViewer's OnLoadCompleteListener (com.github.barteksc.pdfviewer.listener),
 * which no registry here serves in a form that runs on the JVM: told when PDFView has opened its
 * document, with the number of pages.
 */
package com.github.barteksc.pdfviewer.listener

fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}
