/*
 * Attaches three settings sections to a RecyclerView, each wrapped in a SectionAdapter that shares
 * one click delegate.
 */
package ba.localpoint.view_model.ui_settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.adapter.ui_settings.SectionAdapter
import ba.localpoint.model.ui_settings.ArticleCardSection
import ba.localpoint.model.ui_settings.ConfigSection
import ba.localpoint.model.ui_settings.PublisherSection
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class UISettingsViewModel : ViewModel() {

    fun setupRecyclerView(
        recyclerView: RecyclerView,
        context: Context,
        delegate: UISettingsAdapterDelegate
    ) {
        // With no orientation given, LinearLayoutManager stacks the rows vertically.
        recyclerView.layoutManager = LinearLayoutManager(context)
        val sectionedAdapter = SectionedRecyclerViewAdapter()
        // Sections appear in the order they are added: article cards, then config, then publisher.
        // Reordering these calls reorders the list.
        sectionedAdapter.addSection(SectionAdapter(delegate, ArticleCardSection()))
        sectionedAdapter.addSection(SectionAdapter(delegate, ConfigSection()))
        sectionedAdapter.addSection(SectionAdapter(delegate, PublisherSection()))

        // The adapter is assigned only after all sections are added, so the first layout already
        // includes all three.
        recyclerView.adapter = sectionedAdapter
        recyclerView.adapter?.notifyDataSetChanged()
    }
}
