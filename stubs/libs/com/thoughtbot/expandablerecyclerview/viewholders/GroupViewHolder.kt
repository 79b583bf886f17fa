/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), whose
 * only served release (1.0) is built on the old support library's RecyclerView: the holder of a
 * group row; a tap on the row is reported to its adapter's onGroupClick, which expands or
 * collapses the group (a subclass that sets its own click listener on itemView replaces this).
 * Offers what the app calls: GroupViewHolder(View) as a base class, and the holder as the row's
 * View.OnClickListener.
 */
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    /** Set by the adapter; given the row's flat position. */
    internal var onGroupClickListener: ((Int) -> Boolean)? = null

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val position = adapterPosition
        if (position != RecyclerView.NO_POSITION) onGroupClickListener?.invoke(position)
    }
}
