/*
 * Stand-in for AndroidPdfViewer's OnRenderListener (com.github.barteksc.pdfviewer.listener), which
 * no registry here serves in a form that runs on the JVM: told once, when PDFView first shows the
 * opened document, with the number of pages.
 */
package com.github.barteksc.pdfviewer.listener

fun interface OnRenderListener {
    fun onInitiallyRendered(nbPages: Int)
}
