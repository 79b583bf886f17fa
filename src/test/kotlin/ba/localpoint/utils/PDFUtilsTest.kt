/*
 * Exercises how PDFs are kept on the device under Robolectric. The "shared" preferences map each
 * PDF URL to its local file path, and the tests read that map to see what the app kept or fetched.
 * Launching MainActivity is expected to prune old files to the "downloaded_pdfs" limit.
 * downloadMostRecentEpaper is expected to fetch the newest edition only when its preference is on.
 * PDFDownloader is expected to report a failed fetch with null and to accept another try.
 */
package ba.localpoint.utils

import android.content.Context
import android.preference.PreferenceManager
import ba.localpoint.App
import ba.localpoint.MainActivity
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.pdf.PDFDownloader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class PDFUtilsTest {

    /**
     * A getter, so each use asks App.context for the preferences file the app writes its
     * URL-to-path entries into.
     */
    private val shared get() = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    @Test
    fun launchKeepsOnlyTheSetNumberOfDownloadsAndForgetsTheDeletedOnes() {
        // A limit of two with four files on disk, so the two oldest are expected to go on launch.
        PreferenceManager.getDefaultSharedPreferences(App.context).edit().putInt("downloaded_pdfs", 2).commit()
        val files = (1..4).map { n ->
            File(createPDFFolder(), "2024-05-0${n}lp.pdf").apply {
                writeText("%PDF")
                // Modification times are one second apart with n, so file 4 is the newest and
                // files 1 and 2 are the two oldest that the limit drops.
                setLastModified(1_700_000_000_000L + n * 1000L)
                shared.edit().putString("http://127.0.0.1:8089/pdf/$n.pdf", absolutePath).commit()
            }
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(listOf(false, false, true, true), files.map { it.exists() })
        assertEquals(null, shared.getString("http://127.0.0.1:8089/pdf/1.pdf", null))
        assertFalse(PDF(JSONObject().put("id", "1").put("url", "http://127.0.0.1:8089/pdf/1.pdf")).isDownloaded())
        assertTrue(PDF(JSONObject().put("id", "4").put("url", "http://127.0.0.1:8089/pdf/4.pdf")).isDownloaded())
    }

    @Suppress("DEPRECATION")
    @Test
    fun theNewestEditionIsDownloadedAtStartOnlyWhenSet() {
        downloadMostRecentEpaper()
        // The preference is still unset here; the wait gives a download, if one started, time to
        // record its path before the null check.
        Thread.sleep(500)
        idleUntil { true }
        assertEquals(null, shared.getString("http://127.0.0.1:8089/pdf/lp-2024-05-10.pdf", null))

        PreferenceManager.getDefaultSharedPreferences(App.context).edit().putBoolean("should_download_recent_epaper", true).commit()
        downloadMostRecentEpaper()
        idleUntil(30000) { shared.getString("http://127.0.0.1:8089/pdf/lp-2024-05-10.pdf", null) != null }
        // Only the newest edition is fetched, so an older one must stay absent from the map.
        assertEquals(null, shared.getString("http://127.0.0.1:8089/pdf/lp-2024-05-03.pdf", null))
    }

    @Test
    fun aFailedDownloadIsToldAndCanBeTriedAgain() {
        val pdf = PDF(JSONObject().put("id", "9").put("url", "http://127.0.0.1:8089/pdf/missing.pdf"))
        val told = mutableListOf<String?>()
        PDFDownloader.shared.download(pdf, { told.add(it) }, null)
        // The callback receives null for the failed fetch.
        idleUntil(30000) { told == listOf<String?>(null) }
        // A second call after the failure must reach its callback too, giving two nulls in order.
        PDFDownloader.shared.download(pdf, { told.add(it) }, null)
        idleUntil(30000) { told == listOf<String?>(null, null) }
    }
}
