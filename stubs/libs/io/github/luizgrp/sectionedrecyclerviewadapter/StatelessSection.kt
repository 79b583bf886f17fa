/*
 * Stand-in for luizgrp's SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
 * which no registry here serves: the library's StatelessSection, a Section whose rows are always
 * its header and items.
 * Offers what the app calls: StatelessSection(SectionParameters), with Section's members.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter

abstract class StatelessSection(parameters: SectionParameters) : Section(parameters)
