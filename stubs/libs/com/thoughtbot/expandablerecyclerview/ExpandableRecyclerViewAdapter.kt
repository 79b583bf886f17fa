/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), whose
 * only served release (1.0) is built on the old support library's RecyclerView: an androidx
 * RecyclerView adapter that shows one row per group, and under each expanded group one row per
 * child item. Groups start collapsed; a tap on a group row toggles it.
 * Offers what the app calls: the constructor taking the groups, the four abstract create/bind
 * methods, onGroupClick(flatPos): Boolean (open, so a subclass can act before it toggles), and
 * expandableList.getUnflattenedPosition(flatPos).groupPos.
 */
package com.thoughtbot.expandablerecyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder
import java.util.Collections
import java.util.IdentityHashMap

abstract class ExpandableRecyclerViewAdapter<GVH : GroupViewHolder, CVH : ChildViewHolder>(
        groups: List<ExpandableGroup<*>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val groups: List<ExpandableGroup<*>> = groups
    // Groups are told apart by identity, so equal groups expand on their own.
    private val expandedGroups: MutableSet<ExpandableGroup<*>> = Collections.newSetFromMap(IdentityHashMap())

    abstract fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): GVH

    abstract fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): CVH

    abstract fun onBindGroupViewHolder(holder: GVH?, flatPosition: Int, group: ExpandableGroup<*>?)

    abstract fun onBindChildViewHolder(holder: CVH?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int)

    /**
     * Called when the group row at flat position [flatPos] is tapped: expands the group when it
     * is collapsed, collapses it otherwise. Returns true when the group was expanded before.
     */
    open fun onGroupClick(flatPos: Int): Boolean {
        val position = locate(flatPos)
        if (position.childPos != GROUP_ROW) return false
        val group = groups[position.groupPos]
        val childCount = group.items.size
        return if (expandedGroups.remove(group)) {
            notifyItemChanged(flatPos)
            if (childCount > 0) notifyItemRangeRemoved(flatPos + 1, childCount)
            true
        } else {
            expandedGroups.add(group)
            notifyItemChanged(flatPos)
            if (childCount > 0) notifyItemRangeInserted(flatPos + 1, childCount)
            false
        }
    }

    override fun getItemCount(): Int = groups.sumOf { rowsOf(it) }

    override fun getItemViewType(position: Int): Int =
            if (locate(position).childPos == GROUP_ROW) GROUP_VIEW_TYPE else CHILD_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == GROUP_VIEW_TYPE) {
                onCreateGroupViewHolder(parent, viewType).also { holder ->
                    holder.onGroupClickListener = { flatPos -> onGroupClick(flatPos) }
                }
            } else {
                onCreateChildViewHolder(parent, viewType)
            }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (groupIndex, childIndex) = locate(position)
        val group = groups[groupIndex]
        if (childIndex == GROUP_ROW) {
            onBindGroupViewHolder(holder as GVH, position, group)
        } else {
            onBindChildViewHolder(holder as CVH, position, group, childIndex)
        }
    }

    private fun rowsOf(group: ExpandableGroup<*>): Int =
            1 + if (group in expandedGroups) group.items.size else 0

    /** The group and child index of a flat position, as the library's ExpandableListPosition. */
    data class ExpandableListPosition(val groupPos: Int, val childPos: Int)

    inner class ExpandableList {
        fun getUnflattenedPosition(flatPos: Int): ExpandableListPosition = locate(flatPos)
    }

    protected val expandableList = ExpandableList()

    /** The group that flat [position] belongs to, and its child index there (GROUP_ROW for the group's own row). */
    private fun locate(position: Int): ExpandableListPosition {
        var start = 0
        groups.forEachIndexed { index, group ->
            val rows = rowsOf(group)
            if (position < start + rows) return ExpandableListPosition(index, position - start - 1)
            start += rows
        }
        throw IndexOutOfBoundsException("No row at position $position")
    }

    private companion object {
        const val GROUP_ROW = -1
        const val CHILD_VIEW_TYPE = 1
        const val GROUP_VIEW_TYPE = 2
    }
}
