/*
 * Stand-in for PdfiumAndroid's SizeF (com.shockwave.pdfium.util), which comes with
 * AndroidPdfViewer and whose native pdfium library does not load on the JVM: a width and a height.
 * Offers what the app uses (through PDFView.getPageSize): width and height.
 */
package com.shockwave.pdfium.util

data class SizeF(val width: Float, val height: Float)
