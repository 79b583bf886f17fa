/*
 * Stand-in for ARCore's Pose (com.google.ar.core), which the build does not include: a position
 * (metres) and an orientation (a quaternion x, y, z, w) in the world.
 * Offers what the app uses: a Pose as handed out by AugmentedImage.centerPose.
 */
package com.google.ar.core

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val translation = translation.copyOf(3)
    private val rotation = rotation.copyOf(4)

    override fun toString(): String =
            "t:[x:${translation[0]}, y:${translation[1]}, z:${translation[2]}], " +
                    "q:[x:${rotation[0]}, y:${rotation[1]}, z:${rotation[2]}, w:${rotation[3]}]"
}
