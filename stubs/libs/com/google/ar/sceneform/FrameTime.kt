/*
 * Stand-in for Sceneform's FrameTime (com.google.ar.sceneform), which no registry here serves:
 * the time of one frame, handed to the scene's update listeners.
 */
package com.google.ar.sceneform

class FrameTime internal constructor(
        /** Seconds since the scene view's first frame, when this frame started. */
        val startSeconds: Float,
        /** Seconds since the frame before. */
        val deltaSeconds: Float
)
