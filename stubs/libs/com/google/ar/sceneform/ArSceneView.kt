/*
 * Stand-in for Sceneform's ArSceneView (com.google.ar.sceneform), which no registry here serves:
 * a plain FrameLayout with a Scene and a Session. While resumed it runs frames about 30 times a
 * second, each calling the scene's update listeners, and its session is resumed. Nothing is
 * rendered and no camera is used.
 * Offers what the app uses: scene; and session, setupSession, resume() and pause() (used by
 * ArFragment).
 */
package com.google.ar.sceneform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.ar.core.Session

class ArSceneView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val scene = Scene()

    var session: Session? = null
        private set

    private val frameHandler = Handler(Looper.getMainLooper())
    private var running = false
    private var firstFrameMillis = 0L
    private var lastFrameMillis = 0L

    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            val now = SystemClock.uptimeMillis()
            if (firstFrameMillis == 0L) {
                firstFrameMillis = now
                lastFrameMillis = now
            }
            val frameTime = FrameTime((now - firstFrameMillis) / 1000f, (now - lastFrameMillis) / 1000f)
            lastFrameMillis = now
            scene.dispatchUpdate(frameTime)
            if (running) frameHandler.postDelayed(this, FRAME_MILLIS)
        }
    }

    fun setupSession(session: Session) {
        this.session = session
    }

    /** Starts running frames. */
    fun resume() {
        if (running) return
        session?.resume()
        running = true
        frameHandler.post(frame)
    }

    /** Stops running frames. */
    fun pause() {
        session?.pause()
        running = false
        frameHandler.removeCallbacks(frame)
    }

    private companion object {
        const val FRAME_MILLIS = 33L
    }
}
