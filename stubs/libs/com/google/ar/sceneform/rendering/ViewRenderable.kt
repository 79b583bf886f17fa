/*
 * Stand-in for Sceneform's ViewRenderable (com.google.ar.sceneform.rendering), which no registry
 * here serves: an Android view to show in the scene, inflated from a layout. Nothing is rendered;
 * the renderable holds the inflated view.
 * Offers what the app calls: ViewRenderable.builder().setView(Context, Int)
 * .setVerticalAlignment(VerticalAlignment).build(), a CompletableFuture that is already complete
 * (or failed, when the layout cannot be inflated), and view.
 */
package com.google.ar.sceneform.rendering

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import java.util.concurrent.CompletableFuture

class ViewRenderable private constructor(
        val view: View,
        internal val verticalAlignment: VerticalAlignment
) : Renderable() {

    /** Which edge of the view sits on the node's origin. */
    enum class VerticalAlignment { BOTTOM, CENTER, TOP }

    class Builder internal constructor() {
        private var context: Context? = null
        private var layoutResource = 0
        private var verticalAlignment = VerticalAlignment.BOTTOM

        fun setView(context: Context, resourceId: Int): Builder = apply {
            this.context = context
            this.layoutResource = resourceId
        }

        fun setVerticalAlignment(verticalAlignment: VerticalAlignment): Builder = apply {
            this.verticalAlignment = verticalAlignment
        }

        /** Inflates the layout now, on the calling thread. */
        fun build(): CompletableFuture<ViewRenderable> {
            val future = CompletableFuture<ViewRenderable>()
            try {
                val context = checkNotNull(context) { "ViewRenderable.Builder needs setView before build" }
                val view = LayoutInflater.from(context).inflate(layoutResource, null, false)
                future.complete(ViewRenderable(view, verticalAlignment))
            } catch (e: Exception) {
                future.completeExceptionally(e)
            }
            return future
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
