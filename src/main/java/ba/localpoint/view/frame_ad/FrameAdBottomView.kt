/*
 * Builds a row of up to four icon buttons for share, maps, phone and email that belong to one ad.
 * The caller assigns frameAd and then calls setup(), which adds each button that exists in a fixed
 * order. Each button is lazy: on first access it reads frameAd, and it is null when the matching
 * field is null or empty. The cached instance is returned on every later access. Every button is
 * tinted with ArticleTitleColorItem.value and gets its own layout params.
 */
package ba.localpoint.view.frame_ad

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import ba.localpoint.R
import ba.localpoint.model.frames.FrameAd
import ba.localpoint.model.ui_settings.ArticleTitleColorItem

class FrameAdBottomView(context: Context, private val attributeSet: AttributeSet): LinearLayout(context, attributeSet) {
    /**
     * Lazy buttons cache their first result, so assigning frameAd after they are read does not
     * rebuild them.
     */
    lateinit var frameAd: FrameAd
    
    fun setup() {
        addSubviews()
    }
    
    private fun addSubviews() {
        // Call setup() once only: each call adds the same cached views again, and adding a view
        // that already has a parent throws.
        shareButton?.let { addView(it) }
        mapsButton?.let { addView(it) }
        phoneButton?.let { addView(it) }
        emailButton?.let { addView(it) }
    }
    
    // Each button is only created when the ad has the matching data
    val shareButton: ImageButton? by lazy {
        var button: ImageButton? = null
        if (frameAd.shareUrl?.isNotEmpty() == true) {
            // Each button gets the borderless button style, none of this view's own attributes.
            button = ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless)
            button.setImageResource(R.drawable.ic_shareb)
            // Color.parseColor throws IllegalArgumentException unless value is a colour string it
            // accepts, such as "#RRGGBB".
            button.setColorFilter(Color.parseColor(ArticleTitleColorItem.value))
            button.layoutParams = params
        }
        button
    }
    
    val mapsButton: ImageButton? by lazy {
        var button: ImageButton? = null
        if (frameAd.mapsUrl?.isNotEmpty() == true) {
            button = ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless)
            button.setImageResource(R.drawable.ic_map)
            button.setColorFilter(Color.parseColor(ArticleTitleColorItem.value))
            button.layoutParams = params
        }
        button
    }
    
    val phoneButton: ImageButton? by lazy {
        var button: ImageButton? = null
        if (frameAd.phoneNumber?.isNotEmpty() == true) {
            button = ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless)
            button.setImageResource(R.drawable.ic_phone)
            button.setColorFilter(Color.parseColor(ArticleTitleColorItem.value))
            button.layoutParams = params
        }
        button
    }
    
    val emailButton: ImageButton? by lazy {
        var button: ImageButton? = null
        if (frameAd.email?.isNotEmpty() == true) {
            button = ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless)
            button.setImageResource(R.drawable.ic_email)
            button.setColorFilter(Color.parseColor(ArticleTitleColorItem.value))
            button.layoutParams = params
        }
        button
    }
    
    val params: LinearLayout.LayoutParams
        get() {
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are raw pixels, not dp. With 32 on each side, neighbouring buttons end up 64
            // px apart.
            params.setMargins(32, 0, 32, 0)
            return params
        }
}
