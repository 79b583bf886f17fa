/*
 * Wraps parsed frame fields and precomputes their Android bounding Rect.
 */
package ba.localpoint.model.frames

import android.graphics.Rect

data class Frame(
    val fields: FrameFields
) {
    val rect: Rect = Rect(fields.left, fields.top, fields.right, fields.bottom)
}
