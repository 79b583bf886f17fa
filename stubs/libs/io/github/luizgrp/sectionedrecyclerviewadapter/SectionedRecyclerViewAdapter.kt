/*
 * Stand-in for luizgrp's SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
 * which no registry here serves: one androidx RecyclerView adapter that lays its sections one after
 * another, each as its header row and its item rows.
 * Offers what the app calls: SectionedRecyclerViewAdapter() and addSection(Section).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sections = ArrayList<Section>()

    /** Adds [section] after those already added. */
    fun addSection(section: Section) {
        sections.add(section)
    }

    override fun getItemCount(): Int = sections.sumOf { it.sectionItemsTotal }

    // Two view types per section, so each row is created by its own section: 2n is the header of
    // section n, 2n + 1 its items.
    override fun getItemViewType(position: Int): Int {
        val (index, offset) = locate(position)
        val isHeader = sections[index].hasHeader && offset == 0
        return index * 2 + if (isHeader) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType % 2 == 0) {
            section.getHeaderViewHolder(inflater.inflate(section.parameters.headerResourceId!!, parent, false))
        } else {
            section.getItemViewHolder(inflater.inflate(section.parameters.itemResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (index, offset) = locate(position)
        val section = sections[index]
        when {
            section.hasHeader && offset == 0 -> section.onBindHeaderViewHolder(holder)
            section.hasHeader -> section.onBindItemViewHolder(holder, offset - 1)
            else -> section.onBindItemViewHolder(holder, offset)
        }
    }

    /** The section that holds list [position], and the row's offset within that section. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { index, section ->
            val end = start + section.sectionItemsTotal
            if (position < end) return Pair(index, position - start)
            start = end
        }
        throw IndexOutOfBoundsException("No section holds position $position")
    }
}
