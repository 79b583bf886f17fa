/*
 * Stand-in for Sceneform's Quaternion (com.google.ar.sceneform.math), which no registry here
 * serves: a rotation as a unit quaternion x, y, z, w.
 * Offers what the app calls: Quaternion(axis: Vector3, angle in degrees).
 */
package com.google.ar.sceneform.math

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Quaternion internal constructor(val x: Float, val y: Float, val z: Float, val w: Float) {

    /** The rotation by [angle] degrees about [axis] (which need not be of unit length). */
    constructor(axis: Vector3, angle: Float) : this(fromAxisAngle(axis, angle))

    private constructor(xyzw: FloatArray) : this(xyzw[0], xyzw[1], xyzw[2], xyzw[3])

    override fun toString(): String = "[x=$x, y=$y, z=$z, w=$w]"

    private companion object {
        fun fromAxisAngle(axis: Vector3, angle: Float): FloatArray {
            val length = sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z)
            if (length == 0f) return floatArrayOf(0f, 0f, 0f, 1f)
            val half = Math.toRadians(angle.toDouble()).toFloat() / 2
            val s = sin(half) / length
            return floatArrayOf(axis.x * s, axis.y * s, axis.z * s, cos(half))
        }
    }
}
