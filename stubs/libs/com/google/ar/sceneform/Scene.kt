/*
 * Stand-in for Sceneform's Scene (com.google.ar.sceneform), which no registry here serves: the
 * nodes an ArSceneView holds, and the listeners it calls on every frame.
 * Offers what the app calls: addOnUpdateListener(OnUpdateListener) and addChild(Node); children
 * are the nodes added.
 */
package com.google.ar.sceneform

class Scene internal constructor() : NodeParent() {

    fun interface OnUpdateListener {
        fun onUpdate(frameTime: FrameTime)
    }

    private val updateListeners = ArrayList<OnUpdateListener>()

    fun addOnUpdateListener(onUpdateListener: OnUpdateListener) {
        if (onUpdateListener !in updateListeners) updateListeners.add(onUpdateListener)
    }

    /** Calls every update listener, as each frame does. */
    internal fun dispatchUpdate(frameTime: FrameTime) {
        for (listener in ArrayList(updateListeners)) listener.onUpdate(frameTime)
    }
}
