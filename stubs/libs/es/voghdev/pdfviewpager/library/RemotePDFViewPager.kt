/*
 * Stand-in for voghDev's PdfViewPager (es.voghdev.pdfviewpager.library), which no registry here
 * serves: RemotePDFViewPager, a ViewPager that, as soon as it is built, downloads the PDF at its
 * URL into the cache folder (through OkHttp) and tells the listener about progress, success or
 * failure, on the main thread. It does not show the pages itself; the app shows them in a PDFView.
 * Offers what the app calls: RemotePDFViewPager(Context, String, DownloadFile.Listener).
 */
package es.voghdev.pdfviewpager.library

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import es.voghdev.pdfviewpager.library.remote.DownloadFile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

class RemotePDFViewPager(
        context: Context,
        url: String,
        listener: DownloadFile.Listener
) : ViewPager(context) {

    init {
        val destination = File(context.cacheDir, fileNameOf(url))
        OkHttpDownloadFile(listener).download(url, destination.absolutePath)
    }

    private companion object {
        /** The URL's last path segment, without its query, as a safe file name ending in .pdf. */
        fun fileNameOf(url: String): String {
            val name = url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
            val base = name.ifEmpty { "download" }
            return if (base.endsWith(".pdf", ignoreCase = true)) base else "$base.pdf"
        }
    }
}

/** A DownloadFile that hands the HTTP work to OkHttp and reports on the main thread. */
private class OkHttpDownloadFile(private val listener: DownloadFile.Listener) : DownloadFile {

    private val mainThread = Handler(Looper.getMainLooper())

    override fun download(url: String, destinationPath: String) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            mainThread.post { listener.onFailure(e) }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainThread.post { listener.onFailure(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { save(it, url, File(destinationPath)) }
                    mainThread.post { listener.onSuccess(url, destinationPath) }
                } catch (e: Exception) {
                    mainThread.post { listener.onFailure(e) }
                }
            }
        })
    }

    private fun save(response: Response, url: String, destination: File) {
        if (!response.isSuccessful) throw IOException("Download of $url failed: $response")
        val body = bodyOf(response) ?: throw IOException("Download of $url has no body")
        val total = body.contentLength().coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        destination.parentFile?.mkdirs()
        val partial = File(destination.path + ".part")
        try {
            var done = 0L
            var reported = -1L
            body.byteStream().use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // At most about a hundred reports for a known size, one per 64 KiB otherwise.
                        val step = if (total > 0) maxOf(total / 100L, 1L) else PROGRESS_STEP_UNKNOWN
                        if (done / step != reported) {
                            reported = done / step
                            val progress = done.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                            mainThread.post { listener.onProgressUpdate(progress, total) }
                        }
                    }
                }
            }
            if (destination.exists() && !destination.delete()) throw IOException("Cannot replace $destination")
            if (!partial.renameTo(destination)) throw IOException("Cannot write $destination")
        } finally {
            partial.delete()
        }
    }

    private companion object {
        const val BUFFER_SIZE = 8 * 1024
        const val PROGRESS_STEP_UNKNOWN = 64L * 1024

        val client: OkHttpClient by lazy { OkHttpClient() }

        /**
         * Response.body() in OkHttp 3 and the body property in OkHttp 4 are both the JVM method
         * body(), but Kotlin source can name it only one way per version; calling that method
         * keeps this file building against either.
         */
        fun bodyOf(response: Response): ResponseBody? =
                Response::class.java.getMethod("body").invoke(response) as ResponseBody?
    }
}
