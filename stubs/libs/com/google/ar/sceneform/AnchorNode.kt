/*
 * Stand-in for Sceneform's AnchorNode (com.google.ar.sceneform), which no registry here serves: a
 * node that stays at an ARCore Anchor.
 * Offers what the app calls: AnchorNode() and anchor.
 */
package com.google.ar.sceneform

import com.google.ar.core.Anchor

class AnchorNode : Node() {
    var anchor: Anchor? = null
}
