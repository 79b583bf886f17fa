/*
 * Helpers for the downloaded e-papers. PDFArticleFileDownloader copies every downloaded e-paper
 * into the folder from createPDFFolder() and records its absolute path in the "shared" preferences
 * under the e-paper's first URL, which PDF.isDownloaded() reads back. deleteDownloadedPDFs() trims
 * that folder to the number the user set in the settings and drops the recorded paths of the files
 * it deletes; downloadMostRecentEpaper() fetches the newest edition when the user asked for it.
 */
package ba.localpoint.utils

import android.content.Context
import android.preference.PreferenceManager
import androidx.core.content.edit
import ba.localpoint.App
import ba.localpoint.repository.PDFRepository
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.pdf.PDFDownloader
import java.io.File

/**
 * Default-preferences key of the number of downloaded e-papers to keep, an Int written by
 * Settings2Activity (1 to 50).
 */
private const val DOWNLOADED_PDFS_KEY = "downloaded_pdfs"
private const val DEFAULT_DOWNLOADED_PDFS = 5

/**
 * Default-preferences key of the Boolean switch in the settings that asks for the newest e-paper to
 * be downloaded at start.
 */
private const val SHOULD_DOWNLOAD_RECENT_EPAPER_KEY = "should_download_recent_epaper"

/**
 * Returns the folder for downloaded e-papers, <filesDir>/pdfs, creating it if it does not exist.
 */
fun createPDFFolder(): File {
    val folder = File(App.context.filesDir, "pdfs")
    if (!folder.exists())
        folder.mkdirs()
    return folder
}

/**
 * Keeps no more downloaded e-papers than the "downloaded_pdfs" setting (default 5): the files in the
 * PDF folder that were written longest ago are deleted first. The "shared" preference entries that
 * point at a deleted file are removed as well, so the e-paper counts as not downloaded and is
 * fetched again when opened.
 */
@Suppress("DEPRECATION")
fun deleteDownloadedPDFs() {
    val maxDownloaded = PreferenceManager.getDefaultSharedPreferences(App.context)
        .getInt(DOWNLOADED_PDFS_KEY, DEFAULT_DOWNLOADED_PDFS)
        .coerceAtLeast(0)

    val files = createPDFFolder().listFiles()?.filter { it.isFile } ?: return
    if (files.size <= maxDownloaded)
        return

    // Oldest first; the name breaks ties so the order is stable.
    val oldestFirst = files.sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
    val deletedPaths = HashSet<String>()
    oldestFirst.take(files.size - maxDownloaded).forEach { file ->
        if (file.delete())
            deletedPaths.add(file.absolutePath)
    }

    if (deletedPaths.isEmpty())
        return

    val preferences = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
    val staleKeys = preferences.all.filter { (_, value) -> value is String && value in deletedPaths }.keys
    if (staleKeys.isNotEmpty()) {
        preferences.edit {
            staleKeys.forEach { remove(it) }
        }
    }
}

/**
 * When the "should_download_recent_epaper" setting is on, fetches the e-paper list from the
 * configured e-paper URL and downloads its newest edition through PDFDownloader, unless that one is
 * already downloaded. Dates come as yyyy-MM-dd, so the greatest date string is the newest; editions
 * without a date count as the oldest, and among equals the first in the list wins.
 */
@Suppress("DEPRECATION")
fun downloadMostRecentEpaper() {
    val shouldDownload = PreferenceManager.getDefaultSharedPreferences(App.context)
        .getBoolean(SHOULD_DOWNLOAD_RECENT_EPAPER_KEY, false)
    if (!shouldDownload)
        return

    PDFRepository(Config.epaper.url).fetch { pdfs ->
        // An edition without URLs has nothing to download.
        val mostRecent = pdfs.filter { it.urls.isNotEmpty() }.maxByOrNull { it.date ?: "" }
        if (mostRecent != null && !mostRecent.isDownloaded()) {
            PDFDownloader.shared.download(mostRecent, null, null)
        }
    }
}
