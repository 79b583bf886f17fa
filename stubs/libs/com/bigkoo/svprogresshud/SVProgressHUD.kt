/*
 * Stand-in for the SVProgressHUD library (com.bigkoo:svprogresshud), which no registry here
 * serves: a progress overlay with an optional status text, laid over the activity's content.
 * While it shows, the screen below takes no touches.
 * Offers what the app calls: SVProgressHUD(Context), show() (over a dimmed screen),
 * showWithStatus(String, SVProgressHUDMaskType.ClearCancel) (a tap around the box dismisses it),
 * dismiss() (fades out) and dismissImmediately().
 */
package com.bigkoo.svprogresshud

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class SVProgressHUD(context: Context?) {

    /** How the overlay treats the screen around the box (only the type the app names). */
    enum class SVProgressHUDMaskType {
        /** The screen stays clear; a tap on it dismisses the HUD. */
        ClearCancel
    }

    private val context: Context = requireNotNull(context) { "SVProgressHUD needs a Context" }

    private val statusView = TextView(this.context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    private val box = LinearLayout(this.context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        val padding = dp(16)
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(Color.argb(0xCC, 0, 0, 0))
        }
        addView(ProgressBar(this@SVProgressHUD.context),
                LinearLayout.LayoutParams(dp(48), dp(48)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(statusView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
            gravity = Gravity.CENTER_HORIZONTAL
        })
    }

    private val overlay = FrameLayout(this.context).apply {
        addView(box, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Shows the spinner without a status text over a dimmed screen that takes no touches. */
    fun show() {
        showOverlay(null, dim = true, cancelOnTap = false)
    }

    /** Shows the spinner with [status] below it; the screen takes no touches meanwhile. */
    fun showWithStatus(status: String?, maskType: SVProgressHUDMaskType) {
        when (maskType) {
            SVProgressHUDMaskType.ClearCancel -> showOverlay(status, dim = false, cancelOnTap = true)
        }
    }

    /** Fades the HUD out, then takes it off the screen. */
    fun dismiss() {
        if (overlay.parent == null) return
        overlay.animate().cancel()
        overlay.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction { removeOverlay() }.start()
    }

    /** Takes the HUD off the screen at once. */
    fun dismissImmediately() {
        overlay.animate().cancel()
        removeOverlay()
    }

    private fun showOverlay(status: String?, dim: Boolean, cancelOnTap: Boolean) {
        statusView.text = status
        statusView.visibility = if (status.isNullOrEmpty()) View.GONE else View.VISIBLE

        overlay.setBackgroundColor(if (dim) DIM_COLOR else Color.TRANSPARENT)
        // The overlay covers the screen and takes every touch on it; a touch on the box itself
        // never reaches the overlay's listener.
        overlay.setOnClickListener(if (cancelOnTap) View.OnClickListener { dismiss() } else null)
        overlay.isClickable = true
        box.isClickable = true

        overlay.animate().cancel()
        overlay.alpha = 1f
        if (overlay.parent == null) {
            val root = findActivity(context)?.window?.decorView as? ViewGroup
                    ?: throw IllegalStateException("SVProgressHUD needs an Activity's Context to show")
            root.addView(overlay, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        overlay.bringToFront()
    }

    private fun removeOverlay() {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
    }

    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        const val FADE_MILLIS = 150L
        val DIM_COLOR = Color.argb(0x66, 0, 0, 0)

        fun findActivity(context: Context): Activity? {
            var current: Context? = context
            while (current != null) {
                if (current is Activity) return current
                current = (current as? ContextWrapper)?.baseContext
            }
            return null
        }
    }
}
