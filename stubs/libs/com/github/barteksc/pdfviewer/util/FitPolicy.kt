/*
 * Stand-in for AndroidPdfViewer's FitPolicy (com.github.barteksc.pdfviewer.util), which no registry
 * here serves in a form that runs on the JVM: how PDFView scales a page to itself.
 * Offers what the app uses: HEIGHT, with WIDTH (the default) and BOTH.
 */
package com.github.barteksc.pdfviewer.util

enum class FitPolicy {
    /** The page is as wide as the view. */
    WIDTH,
    /** The page is as tall as the view. */
    HEIGHT,
    /** The whole page fits in the view. */
    BOTH
}
