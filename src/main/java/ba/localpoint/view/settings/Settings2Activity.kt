/*
 * Shows the settings screen as a RecyclerView driven by SettingsAdapter and connects the adapter's
 * callbacks to actions in this activity. Tapping the max e-papers row opens a number picker dialog
 * that writes the "downloaded_pdfs" preference on every change. Dismissing that dialog refreshes
 * the list so its rows are bound again. The background download switch writes
 * "should_download_recent_epaper", and the edit menu row opens TilesActivity. Both preferences
 * live in the default SharedPreferences of App.context.
 */
package ba.localpoint.view.settings

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.settings.SettingsAdapter
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.tiles.TilesActivity

class Settings2Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings2)

        val toolbar = findViewById<Toolbar>(R.id.settings2_toolbar)
        setSupportActionBar(toolbar)
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setDisplayShowHomeEnabled(true)
            this.title = Strings.settings
        }

        findViewById<RecyclerView>(R.id.settings_list).apply {
            layoutManager = LinearLayoutManager(this@Settings2Activity)
            // All three callbacks are assigned in the apply block, so they are in place before the
            // adapter is attached to the list.
            adapter = SettingsAdapter().apply {
                this.onClickMaxEpapers = {
                    showDialog()
                }
                this.onChangedBackgroundDownload = this@Settings2Activity::onChangedBackgroundDownload
                this.onTapEditMenu = {
                    Intent(this@Settings2Activity, TilesActivity::class.java).apply {
                        startActivity(this)
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            // Closes this screen and returns to the one below it on the back stack.
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.number_picker_dialog, null)

        builder.setView(view)

        (view.findViewById<View>(R.id.dialog_number_picker) as NumberPicker).apply {
            // The picker allows 1 to 50, and a missing preference shows as 5.
            this.maxValue = 50
            this.minValue = 1
            this.value = PreferenceManager.getDefaultSharedPreferences(App.context).getInt("downloaded_pdfs", 5)
            // With wrapping off, scrolling past 50 stops there instead of jumping back to 1.
            this.wrapSelectorWheel = false
            // The value is stored on every step of the wheel, because the dialog has no confirm
            // button that could save it later.
            this.setOnValueChangedListener { _, _, newVal ->
                PreferenceManager.getDefaultSharedPreferences(App.context).edit().apply {
                    this.putInt("downloaded_pdfs", newVal)
                }.apply()
            }
        }

        // Fires however the dialog closes, so the list always re-binds after a possible change.
        builder.setOnDismissListener {
            findViewById<RecyclerView>(R.id.settings_list).apply {
                this.adapter?.notifyDataSetChanged()
            }
        }

        builder.create().show()
    }

    /**
     * Passed to the adapter as a method reference, and it stores the switch state as it is.
     */
    private fun onChangedBackgroundDownload(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(App.context).edit().apply{
            this.putBoolean("should_download_recent_epaper", value)
        }.apply()
    }
}
