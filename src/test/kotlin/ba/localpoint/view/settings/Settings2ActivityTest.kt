/*
 * Opens the Preferences tile from the stream and checks that its settings take effect. The
 * download maximum, picked on a number wheel from 1 to 50, decides how many stored PDFs the next
 * launch keeps. The background-download switch is written to the default preferences, and the edit
 * entry opens the tiles screen.
 */
package ba.localpoint.view.settings

import android.preference.PreferenceManager
import android.view.View
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import ba.localpoint.App
import ba.localpoint.MainActivity
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.openTile
import ba.localpoint.startStream
import ba.localpoint.turnTo
import ba.localpoint.utils.createPDFFolder
import ba.localpoint.view.tiles.TilesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class Settings2ActivityTest {

    @Test
    fun theDownloadMaximumSetInSettingsIsTheOneTheNextLaunchKeeps() {
        val settings = startStream().openTile("Preferences", Settings2Activity::class.java)
        // The maximum starts at 5.
        assertEquals("5", settings.findViewById<TextView>(R.id.max_epapers_downloadable_value).text.toString())

        settings.findViewById<TextView>(R.id.max_epapers_downloadable).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val wheel = dialog.findViewById<NumberPicker>(R.id.dialog_number_picker)
        assertEquals(1, wheel.minValue)
        assertEquals(50, wheel.maxValue)
        // The wheel is turned twice, and only the last value, 2, must be kept.
        wheel.turnTo(3)
        wheel.turnTo(2)
        dialog.dismiss()
        // The label updates after the dialog closes and not at once, so the test waits for it.
        idleUntil { settings.findViewById<TextView>(R.id.max_epapers_downloadable_value).text.toString() == "2" }

        // Writes four PDFs, with 1 the oldest and 4 the newest by modification time. With a
        // maximum of 2, the next launch deletes 1 and 2 and keeps 3 and 4.
        val pdfs = (1..4).map { File(createPDFFolder(), "$it.pdf").apply { writeText("%PDF"); setLastModified(it * 100000L) } }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf(false, false, true, true), pdfs.map { it.exists() })
    }

    @Test
    fun theSwitchStoresBackgroundDownloadAndEditMenuOpensTheTiles() {
        val settings = startStream().openTile("Preferences", Settings2Activity::class.java)
        val switch = settings.findViewById<Switch>(R.id.epaper_background_download_value)
        switch.performClick()
        // The preference defaults to false when read, so true here can only come from the click.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App.context).getBoolean("should_download_recent_epaper", false))

        (settings.findViewById<TextView>(R.id.textView).parent as View).performClick()
        // The edit row starts TilesActivity.
        assertEquals(TilesActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
