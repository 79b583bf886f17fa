/*
 * Stand-in for AndroidPdfViewer's FileUtils (com.github.barteksc.pdfviewer.util), which no registry
 * here serves in a form that runs on the JVM.
 * Offers what the app calls: FileUtils.copy(InputStream, File), which writes the whole stream to
 * the file (replacing what it held) and closes the stream.
 */
package com.github.barteksc.pdfviewer.util

import java.io.File
import java.io.IOException
import java.io.InputStream

object FileUtils {

    @JvmStatic
    @Throws(IOException::class)
    fun copy(inputStream: InputStream, output: File) {
        inputStream.use { input ->
            output.outputStream().use { input.copyTo(it) }
        }
    }
}
