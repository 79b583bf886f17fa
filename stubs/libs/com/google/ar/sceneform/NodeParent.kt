/*
 * Stand-in for Sceneform's NodeParent (com.google.ar.sceneform), which no registry here serves:
 * what holds nodes, a Scene or a Node.
 * Offers what the app calls: addChild(Node); and children, the nodes held, in the order added.
 */
package com.google.ar.sceneform

import java.util.Collections

abstract class NodeParent internal constructor() {

    internal val childList = ArrayList<Node>()

    val children: List<Node> get() = Collections.unmodifiableList(childList)

    /** Moves [child] here from wherever it was. */
    open fun addChild(child: Node) {
        child.moveTo(this)
    }
}
