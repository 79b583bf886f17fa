/*
 * Shows one settings section in a sectioned RecyclerView: a header with the section title, then
 * one row per item with its title and a value formatted by the item's type. StatelessSection
 * inflates the two layouts named in the builder and passes each view to getHeaderViewHolder or
 * getItemViewHolder to wrap it. It then calls the matching bind method. Each row tap is sent to
 * the delegate along with the item bound to that row.
 */
package ba.localpoint.adapter.ui_settings

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.R
import ba.localpoint.model.ui_settings.UISettingsItem
import ba.localpoint.model.ui_settings.UISettingsSection
import ba.localpoint.model.ui_settings.UISettingsType
import ba.localpoint.view.custom.CustomTextView
import ba.localpoint.view_model.ui_settings.UISettingsAdapterDelegate

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SectionAdapter(val delegate: UISettingsAdapterDelegate, val section: UISettingsSection): StatelessSection(
        SectionParameters
                .builder()
                .itemResourceId(R.layout.ui_settings_item)
                .headerResourceId(R.layout.recycler_view_header)
                .build()) {

    inner class UISettingsItemViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<CustomTextView>(R.id.ui_settings_item_title)
        val valueView = view.findViewById<CustomTextView>(R.id.ui_settings_item_value)

        fun setItem(item: UISettingsItem) {
            titleView.text = item.title

            // The value is stored untyped, so each branch casts it to the type it expects, and a
            // value of another type throws ClassCastException.
            when (item.type) {
                UISettingsType.COLOR -> {
                    // A colour shows both ways: for example "#FF0000" gives the value view a red
                    // background and the text "#FF0000". Color.parseColor throws on a string it
                    // cannot parse.
                    valueView.setBackgroundColor(Color.parseColor(item.getAnyValue() as String))
                    valueView.text = item.getAnyValue() as String
                }
                UISettingsType.PUBLISHER -> {
                    valueView.text = item.getAnyValue() as String
                }
                UISettingsType.NUMBER -> {
                    valueView.text = (item.getAnyValue() as Int).toString()
                }
                UISettingsType.FONT -> {
                    valueView.text = item.getAnyValue() as String
                }
            }
        }
    }

    inner class UISettingsHeaderViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<CustomTextView>(R.id.ui_settings_header_title)
    }

    override fun getContentItemsTotal(): Int { return section.items.size }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        // position is used directly as an index into section.items, so it must fall in 0 until
        // getContentItemsTotal().
        val item = section.items[position]

        (holder as UISettingsItemViewHolder).setItem(item)
        // The listener is set again on every bind, so a recycled row reports the item it shows
        // now, not the item it held before.
        holder.itemView.setOnClickListener { delegate.didClick(item) }
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        (holder as UISettingsHeaderViewHolder).titleView.text = section.title
    }

    /**
     * The casts in both bind methods hold only because these factories build exactly these holder
     * types. view!! throws if the library passes null.
     */
    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder = UISettingsHeaderViewHolder(view!!)

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder = UISettingsItemViewHolder(view!!)
}
