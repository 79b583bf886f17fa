/*
 * Shows a list of UI settings and lets the user edit each one in a dialog chosen by the item's
 * type: a color popup, a number wheel or a publisher wheel. The view model builds the list and
 * reports taps back through the adapter delegate. Each picker writes the new value into the tapped
 * item with setAnyValue, then refreshes the list adapter. Two flags record what kind of change
 * happened, and leaving through the up button turns them into the result code returned to the
 * caller.
 */
package ba.localpoint.view.ui_settings

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.model.ui_settings.ArticleCardCornerRadiusItem
import ba.localpoint.model.ui_settings.CurrentPublisherItem
import ba.localpoint.model.ui_settings.UISettingsItem
import ba.localpoint.model.ui_settings.UISettingsType
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view_model.ui_settings.UISettingsAdapterDelegate
import ba.localpoint.view_model.ui_settings.UISettingsViewModel
import top.defaults.colorpicker.ColorPickerPopup

class UISettingsActivity : AppCompatActivity() {

    lateinit var viewModel: UISettingsViewModel
    lateinit var currentItem: UISettingsItem

    /**
     * Set by the color and number pickers; becomes RESULT_OK on leaving, unless a stream fetch is
     * also pending.
     */
    var settingsChanged = false
    /**
     * Set by the publisher picker; takes precedence over settingsChanged when the activity result
     * is chosen.
     */
    var shouldFetchStream = false

    companion object {
        /**
         * Result code sent back after a publisher change, so the caller can tell it apart from
         * Activity.RESULT_OK.
         */
        const val RESULT_FETCH_STREAM = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ui_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.ui_settings_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setTitle(Strings.ui_settings)

        viewModel = ViewModelProviders.of(this).get(UISettingsViewModel::class.java)

        // The delegate dispatches each tap by item type; types without a case are ignored.
        viewModel.setupRecyclerView(findViewById<RecyclerView>(R.id.ui_settings_list), this, object: UISettingsAdapterDelegate {
            override fun didClick(item: UISettingsItem) {
                when(item.type) {
                    UISettingsType.COLOR -> { openColorPicker(item) }
                    UISettingsType.NUMBER -> { openNumberPicker(item) }
                    UISettingsType.FONT -> { openFontPicker(item) }
                    UISettingsType.PUBLISHER -> { openPublisherPicker(item) }
                    else -> {}
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Only one result is set, and a publisher change wins over other edits; if nothing
                // changed, no result is set and the caller gets the default RESULT_CANCELED.
                if(shouldFetchStream) {
                    setResult(RESULT_FETCH_STREAM)
                } else {
                    if(settingsChanged) setResult(Activity.RESULT_OK)
                }
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openColorPicker(item: UISettingsItem) {
        currentItem = item

        ColorPickerPopup.Builder(this)
                .build()
                .show(object: ColorPickerPopup.ColorPickerObserver() {
                    override fun onColorPicked(color: Int) {
                        // toHexString gives the ARGB value without leading zeros, e.g. 0xFF3366CC
                        // becomes "ff3366cc" and then "#3366cc"; only a leading opaque "ff" alpha
                        // byte is stripped, so other alphas keep all eight digits.
                        var colorString = java.lang.Integer.toHexString(color)
                        colorString = "#${colorString.removePrefix("ff")}"

                        item.setAnyValue(colorString)
                        // Refreshes the whole list so the new color shows in its row.
                        findViewById<RecyclerView>(R.id.ui_settings_list).adapter?.notifyDataSetChanged()
                        settingsChanged = true
                    }
                })
    }

    private fun openFontPicker(item: UISettingsItem) {
        currentItem = item

    }

    private fun openPublisherPicker(item: UISettingsItem) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val numberPickerDialog: View = layoutInflater.inflate(R.layout.number_picker_dialog, null)

        with (alertDialogBuilder) {
            setTitle("")
            setMessage("")
            setView(numberPickerDialog)
        }

        val picker = numberPickerDialog.findViewById<NumberPicker>(R.id.dialog_number_picker)

        if(item is CurrentPublisherItem) {
            // maxValue must be set before value, because NumberPicker clamps value to the current
            // range and its default maximum is 0. Wheel index i stands for
            // Config.publisher.all[i].
            picker.maxValue = Config.publisher.all.count() - 1
            picker.value = Config.publisher.all.indexOf(item.value)
        }

        // Shows publisher names on the wheel in place of the raw indices.
        picker.setFormatter {
            Config.publisher.all[it]
        }
        picker.minValue = 0
        picker.wrapSelectorWheel = false

        // Only OK writes the publisher on the wheel and marks a fetch; Cancel or leaving the
        // dialog otherwise keeps the setting as it was.
        alertDialogBuilder.setPositiveButton(Strings.ok) { _, _ ->
            item.setAnyValue(Config.publisher.all[picker.value])
            findViewById<RecyclerView>(R.id.ui_settings_list).adapter?.notifyDataSetChanged()
            shouldFetchStream = true
        }

        alertDialogBuilder.setNegativeButton(Strings.cancel) {_, _ -> }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun openNumberPicker(item: UISettingsItem) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val numberPickerDialog: View = layoutInflater.inflate(R.layout.number_picker_dialog, null)

        with (alertDialogBuilder) {
            setTitle("")
            setMessage("")
            setView(numberPickerDialog)
        }

        val picker = numberPickerDialog.findViewById<NumberPicker>(R.id.dialog_number_picker)

        if(item is ArticleCardCornerRadiusItem) {
            // Corner radius is limited to 0..40; other item types keep the picker's default range.
            picker.maxValue = 40
            picker.value = item.value
        }
        picker.minValue = 0
        picker.wrapSelectorWheel = false

        // Same flow as the publisher picker, but it writes the Int itself and marks
        // settingsChanged instead of a stream fetch.
        alertDialogBuilder.setPositiveButton(Strings.ok) { _, _ ->
            item.setAnyValue(picker.value)
            findViewById<RecyclerView>(R.id.ui_settings_list).adapter?.notifyDataSetChanged()
            settingsChanged = true
        }

        alertDialogBuilder.setNegativeButton(Strings.cancel) {_, _ -> }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
