/*
 * Checks under Robolectric the Appearance settings screen opened from the stream. A card
 * background colour picked in the colour dialog and a corner radius picked on a number wheel must
 * reach the stream's first article card. A changed publisher must make the screen return
 * RESULT_FETCH_STREAM and the stream show that publisher's articles. The settings activity is
 * built from the intent the stream started for a result. Leaving it hands its result code and
 * intent back to the stream through the shadow, because no real activity stack runs.
 */
package ba.localpoint.view.ui_settings

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as WheelDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.ui_settings.ArticleCardCornerRadiusItem
import ba.localpoint.pickTile
import ba.localpoint.row
import ba.localpoint.shownTexts
import ba.localpoint.startStream
import ba.localpoint.texts
import ba.localpoint.turnTo
import ba.localpoint.view.article_stream.StreamActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class UISettingsActivityTest {

    private fun StreamActivity.openSettings(): UISettingsActivity {
        pickTile("Appearance")
        // The intent started for a result is kept as the settings activity's intent, and leaveTo
        // passes it to receiveResult so the shadow can match the request.
        val started = shadowOf(this).nextStartedActivityForResult
        return Robolectric.buildActivity(UISettingsActivity::class.java, started.intent).setup().get()
    }

    private fun UISettingsActivity.tap(title: String) {
        // The !! fails the test at once when the list has no row with this title.
        findViewById<RecyclerView>(R.id.ui_settings_list).row(title)!!.performClick()
    }

    /** Leaves by the up arrow, handing the result to the stream as Android does. */
    private fun UISettingsActivity.leaveTo(stream: StreamActivity) {
        // The up arrow must set the result before the next line reads resultCode and resultIntent
        // from the shadow.
        onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        shadowOf(stream).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent)
        idleUntil { true }
    }

    @Test
    fun aColourPickedForTheCardBackgroundIsTheCardsColourInTheStream() {
        val stream = startStream()
        val settings = stream.openSettings()
        settings.tap("Background color")
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Hue 120, full saturation and brightness: green.
        val sliders = mutableListOf<SeekBar>()
        // Walks the dialog's view tree depth first, so sliders holds the SeekBars in layout order
        // and the first is the hue.
        fun collect(v: View) { if (v is SeekBar) sliders.add(v) else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(picker.window!!.decorView)
        sliders[0].progress = 120
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list shows the picked colour as lowercase hex, here #00ff00 for pure green.
        idleUntil { settings.findViewById<View>(R.id.ui_settings_list).texts().contains("#00ff00") }

        // A wheel turned and then cancelled changes nothing; OK keeps the value.
        val radius = ArticleCardCornerRadiusItem.value
        // Cancel runs first and OK second, and both passes turn the wheel to 12. The second pass
        // checks that the wheel opens at the old radius again, which shows that the cancel changed
        // nothing.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            settings.tap("Corner radius")
            val wheel = ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.dialog_number_picker)
            // 40 is the highest corner radius the wheel offers.
            assertEquals(40, wheel.maxValue)
            // The wheel opens at the current radius, read before the loop.
            assertEquals(radius, wheel.value)
            wheel.turnTo(12)
            (ShadowDialog.getLatestDialog() as WheelDialog).getButton(button).performClick()
            idleUntil { true }
        }

        settings.leaveTo(stream)
        // A colour and radius change gives RESULT_OK, whereas a publisher change gives
        // RESULT_FETCH_STREAM in the second test.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // The first stream item must already be bound, because findViewHolderForAdapterPosition
        // gives null otherwise and the !! fails.
        val card = stream.findViewById<RecyclerView>(R.id.stream_list).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<CardView>(R.id.article_card_simple)
        // 0xFF00FF00 is opaque green in ARGB. It does not fit in an Int literal, so toInt() turns
        // the Long into the negative Int that Android colours use.
        assertEquals(0xFF00FF00.toInt(), card.cardBackgroundColor.defaultColor)
        // 12 is the radius that OK kept in the loop above.
        assertEquals(12f, card.radius)
    }

    @Test
    fun aPublisherChangeReturnsFetchStreamAndTheStreamShowsThatPublisher() {
        val stream = startStream()
        val settings = stream.openSettings()
        // Cancel, or leaving the dialog by back, keeps the publisher; OK changes it.
        for (leave in listOf<(WheelDialog) -> Unit>({ it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }, { it.cancel() },
                { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })) {
            // There are three passes, and each must find the wheel at 0. This proves that neither
            // the Cancel button nor cancel(), as the back key does it, changed the publisher
            // before OK does.
            settings.tap("Current")
            val dialog = ShadowDialog.getLatestDialog() as WheelDialog
            val wheel = dialog.findViewById<NumberPicker>(R.id.dialog_number_picker)!!
            assertEquals(0, wheel.value)
            wheel.turnTo(1)
            leave(dialog)
            idleUntil { true }
        }
        // Once OK is pressed, the list shows demo as the current publisher.
        idleUntil { settings.findViewById<View>(R.id.ui_settings_list).texts().contains("demo") }

        settings.leaveTo(stream)
        // A publisher change gives the custom RESULT_FETCH_STREAM code rather than RESULT_OK.
        assertEquals(UISettingsActivity.RESULT_FETCH_STREAM, shadowOf(settings).resultCode)
        // The stream must now show one given headline and not the other, which tells the two
        // publishers' articles apart.
        idleUntil { stream.shownTexts().contains("Demo town opens a new park") }
        assertFalse(stream.shownTexts().contains("City council approves the new tram line"))
    }
}
