/*
 * Stand-in for luizgrp's SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
 * which no registry here serves: one section of a SectionedRecyclerViewAdapter, an optional header
 * row followed by getContentItemsTotal() item rows, each inflated from the layouts in its
 * SectionParameters and bound by the subclass.
 * Offers what the app overrides: getContentItemsTotal(), getItemViewHolder(View?),
 * onBindItemViewHolder(ViewHolder?, Int), getHeaderViewHolder(View?), onBindHeaderViewHolder(ViewHolder?).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Section(internal val parameters: SectionParameters) {

    internal val hasHeader: Boolean get() = parameters.headerResourceId != null

    /** Rows this section takes in the list: its header, if any, and its items. */
    internal val sectionItemsTotal: Int get() = (if (hasHeader) 1 else 0) + getContentItemsTotal()

    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View?): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int)

    open fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder =
            throw UnsupportedOperationException("A section with a header layout must override getHeaderViewHolder")

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {}
}
