/*
 * Stand-in for AndroidPdfViewer's OnTapListener (com.github.barteksc.pdfviewer.listener), which no
 * registry here serves in a form that runs on the JVM: told of a single tap on PDFView; returns
 * true when it has handled the tap.
 */
package com.github.barteksc.pdfviewer.listener

import android.view.MotionEvent

fun interface OnTapListener {
    fun onTap(e: MotionEvent): Boolean
}
