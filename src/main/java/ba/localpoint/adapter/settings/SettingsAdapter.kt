/*
 * Builds the rows of a settings list: a menu-edit row, a general settings row and an info row, in
 * that order. The menu row is dropped when the tiles endpoint in Config is blank. getItemCount and
 * getItemViewType both check that endpoint, and onCreateViewHolder maps the view types 0, 1 and 2
 * to the three holders. The adapter's callbacks are passed on at bind time: the edit row calls
 * onTapEditMenu on click and the general row gets the other two. The general row reads its values
 * from default shared preferences on every bind, while the other rows fill their text once when
 * created.
 */
package ba.localpoint.adapter.settings

import android.os.Build
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.user.User
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import java.text.SimpleDateFormat

class SettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Declaration order sets row order when the menu row is shown: MENU at position 0, GENERAL at
     * 1, INFO at 2.
     */
    enum class Settings {
        GENERAL,
        MENU,
        INFO;
    }

    /**
     * Set by the owner; each bind copies the current callbacks into the holders, so a later change
     * reaches a row only at that row's next bind.
     */
    var onClickMaxEpapers: (() -> Unit)? = null
    var onChangedBackgroundDownload: ((Boolean) -> Unit)? = null
    var onTapEditMenu: (() -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        val setting = Settings.values()[position]

        // Without a tiles endpoint the menu row is left out
        return if (Config.API.getAllTiles.endpoint.isBlank()){
            // With two rows, position 0 maps to GENERAL (type 1) and position 1 to INFO (type 2);
            // the else branch only completes the when over the enum.
            when (listOf(Settings.GENERAL, Settings.INFO)[position]){
                Settings.GENERAL -> 1
                Settings.INFO -> 2
                else -> 1
            }
        }
        else{
            // Full list: position 0 is MENU (type 0), 1 is GENERAL (type 1) and 2 is INFO (type
            // 2).
            when (setting){
                Settings.MENU -> 0
                Settings.GENERAL -> 1
                Settings.INFO -> 2
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType){
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.edit_menu_item, parent, false)
                EditMenuViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.general_settings_item, parent, false)
                GeneralSettingsViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.settings_info_item, parent, false)
                InfoViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.settings_info_item, parent, false)
                InfoViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {

        // Uses the same endpoint check as getItemViewType, so the row count matches the positions
        // that method expects.
        return if (Config.API.getAllTiles.endpoint.isBlank()){
            listOf(Settings.GENERAL, Settings.INFO).size
        }
        else{
            Settings.values().size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // InfoViewHolder gets no binding here because its text is built once in its init block.
        when (holder){
            is EditMenuViewHolder -> {
                val v = holder.itemView
                v.setOnClickListener { onTapEditMenu?.invoke() }
            }
            is GeneralSettingsViewHolder -> {
                holder.onClickMaxEpapers = onClickMaxEpapers
                holder.onChangedBackgroundDownload = onChangedBackgroundDownload
                holder.setUI()
            }
        }
    }


    class EditMenuViewHolder(val view: View): RecyclerView.ViewHolder(view){

        private val textView = itemView.findViewById<TextView>(R.id.textView)

        init {
            textView.text = Strings.menu + "  >"

            // When menu editing is off, the row stays in the list but is given zero height, so it
            // takes no visible space.
            if (!Config.UI.enableMenuEdit){
                val p = itemView.layoutParams
                p.height = 0
                itemView.layoutParams = p
            }
        }
    }

    class GeneralSettingsViewHolder(val view: View): RecyclerView.ViewHolder(view){

        var onClickMaxEpapers: (() -> Unit)? = null
        var onChangedBackgroundDownload: ((Boolean) -> Unit)? = null

        init {

            val maxDownloadableTextView = view.findViewById<TextView>(R.id.max_epapers_downloadable)
            maxDownloadableTextView.text = Strings.pdf_settings_title + "  >"

            val maxDownloadableSwitchTitleTextView = view.findViewById<TextView>(R.id.epaper_background_download)
            maxDownloadableSwitchTitleTextView.text = Strings.downloadMostRecentEpaper.toString()

            // The title and the value text share one listener, so a tap on either calls
            // onClickMaxEpapers. The lambda reads the property at click time, so the value
            // assigned later in onBindViewHolder is the one used.
            val clickListener = View.OnClickListener { onClickMaxEpapers?.invoke() }
            val maxDownloadableTitleView = view.findViewById<TextView>(R.id.max_epapers_downloadable)
            maxDownloadableTitleView.setOnClickListener(clickListener)
            val maxDownloadableValueView = view.findViewById<TextView>(R.id.max_epapers_downloadable_value)
            maxDownloadableValueView.setOnClickListener(clickListener)

            val backgroundDownloadSwitch = view.findViewById<Switch>(R.id.epaper_background_download_value)
            backgroundDownloadSwitch.setOnCheckedChangeListener { _, isChecked ->
                onChangedBackgroundDownload?.invoke(isChecked)
            }
        }

        /**
         * Rereads both settings on each bind: the number under downloaded_pdfs (5 when missing)
         * and the should_download_recent_epaper flag (false when missing).
         */
        fun setUI(){
            val maxDownloadableValueTextView = view.findViewById<TextView>(R.id.max_epapers_downloadable_value)
            maxDownloadableValueTextView.text = PreferenceManager.getDefaultSharedPreferences(App.context).getInt("downloaded_pdfs", 5).toString()

            val backroundDownloadSwitch = view.findViewById<Switch>(R.id.epaper_background_download_value)
            // The change listener from init is already attached, so if this assignment changes the
            // switch state, the new value is also passed to onChangedBackgroundDownload.
            backroundDownloadSwitch.isChecked =PreferenceManager.getDefaultSharedPreferences(App.context).getBoolean("should_download_recent_epaper", false)
        }
    }

    class InfoViewHolder(val view: View): RecyclerView.ViewHolder(view){

        private val textView = itemView.findViewById<TextView>(R.id.textView)

        init {
            // Builds one multi-line block of user and device details; the two version lines are
            // fixed text.
            var stringBuilder = "User email: " + User.email + "\n" +
                    "User id: " + User.id + "\n" +
                    "Android Version: " + Build.VERSION.RELEASE + "\n" +
                    "App version code: 57\n" +
                    "App version name: 6.2\n"

            // Each expiration line is added only when its date is set. It is formatted with the
            // device's default time zone and locale.
            if (User.expirationDate != null){
                stringBuilder += "Subscription expiration: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(User.expirationDate!!) + "\n"
            }

            if (User.iapExpirationDate != null){
                stringBuilder += "IAP Subscription expiration: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(User.iapExpirationDate!!)
            }

            textView.text = stringBuilder
            textView.textSize = 15f
            textView.setTextColor(App.context.resources.getColor(android.R.color.darker_gray))
            textView.gravity = Gravity.CENTER
        }
    }
}
