/*
 * Builds a row of borderless icon buttons for an ad-rotator item. Share, maps, phone and email
 * buttons exist only when the matching item field is non-empty, and an always-present expand
 * button comes last. Every button is tinted with the ArticleTitleColorItem value and gets its own
 * layout params with side margins. adRotatorItem must be assigned before setup is called, because
 * setup forces the lazy buttons, which read it.
 */
package ba.localpoint.view.ad_rotator

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import ba.localpoint.R
import ba.localpoint.model.ad_rotator.AdRotatorItem
import ba.localpoint.model.ui_settings.ArticleTitleColorItem

class AdRotatorPageBottomView(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    //MARK: Properties
    lateinit var adRotatorItem: AdRotatorItem


    /**
     * Built on first access, which is what lets adRotatorItem be assigned after construction. A
     * null or empty shareUrl gives length 0, so the value is null and no button is added.
     */
    val shareButton: ImageButton? by lazy {
        if ((adRotatorItem.shareUrl?.length ?: 0) > 0) {
            ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
                setImageResource(R.drawable.ic_shareb)
                // Color.parseColor throws IllegalArgumentException if the stored value is not a
                // color string it can parse.
                setColorFilter(Color.parseColor(ArticleTitleColorItem.value));
                layoutParams = params
            }
        } else {
            null
        }
    }
    val mapsButton: ImageButton? by lazy {
        if ((adRotatorItem.mapsUrl?.length ?: 0) > 0) {
            ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
                setImageResource(R.drawable.ic_map)
                setColorFilter(Color.parseColor(ArticleTitleColorItem.value));
                layoutParams = params
            }
        } else {
            null
        }
    }
    val phoneButton: ImageButton? by lazy {
        if ((adRotatorItem.phoneNumber?.length ?: 0) > 0) {
            ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
                setImageResource(R.drawable.ic_phone)
                setColorFilter(Color.parseColor(ArticleTitleColorItem.value));
                layoutParams = params
            }
        } else {
            null
        }
    }
    val emailButton: ImageButton? by lazy {
        if ((adRotatorItem.email?.length ?: 0) > 0) {
            ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
                setImageResource(R.drawable.ic_email)
                setColorFilter(Color.parseColor(ArticleTitleColorItem.value));
                layoutParams = params
            }
        } else {
            null
        }
    }
    /**
     * Unlike the other buttons this one has no condition, so the row always holds at least the
     * expand button.
     */
    val expandButton: ImageButton by lazy {
        ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
            setImageResource(R.drawable.ic_expand)
            setColorFilter(Color.parseColor(ArticleTitleColorItem.value));
            layoutParams = params
        }
    }

    //MARK: Setup
    fun setup() {
        addSubviews()
    }

    /**
     * A getter rather than a stored value: each call makes new LayoutParams, so no two buttons
     * share one instance. Margins are raw pixels, 32 on the left and on the right.
     */
    val params: LinearLayout.LayoutParams
        get() {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(32, 0, 32, 0)
        return params
    }

    /**
     * The order of the addView calls sets the on-screen order: share, maps, phone, email, then
     * expand. Any button whose field is empty is skipped without leaving a gap.
     */
    private fun addSubviews() {
        shareButton?.let { addView(it) }
        mapsButton?.let { addView(it) }
        phoneButton?.let { addView(it) }
        emailButton?.let { addView(it) }
        addView(expandButton)
    }
}
