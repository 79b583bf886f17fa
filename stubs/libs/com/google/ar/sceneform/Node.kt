/*
 * Stand-in for Sceneform's Node (com.google.ar.sceneform), which no registry here serves: an
 * object of the scene, with its scale and rotation relative to its parent, what it shows, its
 * parent and its children.
 * Offers what the app calls: Node(), localScale, localRotation, renderable and parent.
 */
package com.google.ar.sceneform

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Renderable

open class Node : NodeParent() {

    var localScale: Vector3 = Vector3(1f, 1f, 1f)

    var localRotation: Quaternion = Quaternion(0f, 0f, 0f, 1f)

    var renderable: Renderable? = null

    /** What holds this node: a Node, a Scene or nothing. */
    private var container: NodeParent? = null

    /** The node that holds this one; null when none does (also when a Scene holds it directly). */
    var parent: Node?
        get() = container as? Node
        set(value) = moveTo(value)

    internal fun moveTo(newContainer: NodeParent?) {
        if (newContainer === container) return
        var ancestor: NodeParent? = newContainer
        while (ancestor is Node) {
            require(ancestor !== this) { "A node cannot be its own ancestor" }
            ancestor = ancestor.container
        }
        container?.childList?.remove(this)
        container = newContainer
        newContainer?.childList?.add(this)
    }
}
