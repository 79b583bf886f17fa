/*
 * Stand-in for ARCore's AugmentedImage (com.google.ar.core), which the build does not include: an
 * image of the database that the stand-in camera sees, lying flat half a metre in front of it, at
 * the size it was added with (extentX its width, extentZ its height, in metres).
 * Offers what the app calls: index, centerPose, extentX, extentZ and createAnchor(Pose).
 */
package com.google.ar.core

class AugmentedImage internal constructor(
        val index: Int,
        internal val name: String,
        val extentX: Float,
        val extentZ: Float,
        val centerPose: Pose
) {
    fun createAnchor(pose: Pose): Anchor = Anchor(pose)

    override fun toString(): String = "AugmentedImage($index, $name, ${extentX}m x ${extentZ}m)"
}
