/*
 * Stand-in for luizgrp's SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
 * which no registry here serves: the layouts a Section inflates for its header and its items.
 * Offers what the app calls: SectionParameters.builder().itemResourceId(Int).headerResourceId(Int).build().
 */
package io.github.luizgrp.sectionedrecyclerviewadapter

import androidx.annotation.LayoutRes

class SectionParameters private constructor(
        @LayoutRes val itemResourceId: Int,
        @LayoutRes val headerResourceId: Int?
) {

    class Builder internal constructor() {
        private var itemResourceId: Int? = null
        private var headerResourceId: Int? = null

        fun itemResourceId(@LayoutRes id: Int): Builder = apply { itemResourceId = id }

        fun headerResourceId(@LayoutRes id: Int): Builder = apply { headerResourceId = id }

        fun build(): SectionParameters = SectionParameters(
                requireNotNull(itemResourceId) { "A section needs an item layout" },
                headerResourceId)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
