/*
 * Stand-in for Sceneform's Vector3 (com.google.ar.sceneform.math), which no registry here serves:
 * three floats x, y, z.
 * Offers what the app calls: Vector3(Float, Float, Float).
 */
package com.google.ar.sceneform.math

class Vector3(val x: Float, val y: Float, val z: Float) {
    override fun toString(): String = "[x=$x, y=$y, z=$z]"
}
