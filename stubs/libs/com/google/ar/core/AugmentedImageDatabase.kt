/*
 * Stand-in for ARCore's AugmentedImageDatabase (com.google.ar.core), which the build does not
 * include: the images a session looks for, each with its name and printed width.
 * Offers what the app calls: AugmentedImageDatabase(Session) and addImage(String, Bitmap, Float).
 */
package com.google.ar.core

import android.graphics.Bitmap

class AugmentedImageDatabase(session: Session) {

    internal class Entry(val name: String, val widthInMeters: Float, val aspectRatio: Float)

    internal val entries = ArrayList<Entry>()

    /** Adds [bitmap] under [name], printed [widthInMeters] wide; returns its index. */
    fun addImage(name: String, bitmap: Bitmap, widthInMeters: Float): Int {
        require(bitmap.width > 0 && bitmap.height > 0) { "The image $name is empty" }
        require(widthInMeters > 0f) { "The width of $name must be positive" }
        entries.add(Entry(name, widthInMeters, bitmap.height.toFloat() / bitmap.width))
        return entries.size - 1
    }
}
