/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), whose
 * only served release (1.0) is built on the old support library's RecyclerView: the holder of a
 * child row shown under an expanded group.
 * Offers what the app calls: ChildViewHolder(View) as a base class.
 */
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
