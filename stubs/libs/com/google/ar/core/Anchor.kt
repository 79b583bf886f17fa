/*
 * Stand-in for ARCore's Anchor (com.google.ar.core), which the build does not include: a fixed
 * place in the world, made by AugmentedImage.createAnchor(Pose).
 * Offers what the app uses: an Anchor to hand to AnchorNode.anchor.
 */
package com.google.ar.core

class Anchor internal constructor(internal val pose: Pose) {
    override fun toString(): String = "Anchor($pose)"
}
