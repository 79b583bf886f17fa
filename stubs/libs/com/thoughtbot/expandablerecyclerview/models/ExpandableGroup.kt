/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), whose
 * only served release (1.0) is built on the old support library's RecyclerView: a group row with a
 * title and the child items it expands to.
 * Offers what the app calls: ExpandableGroup(title, items), title and items.
 */
package com.thoughtbot.expandablerecyclerview.models

import android.os.Parcelable

open class ExpandableGroup<T : Parcelable>(val title: String?, val items: List<T>)
