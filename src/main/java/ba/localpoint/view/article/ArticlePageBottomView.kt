/*
 * A horizontal, centred bar of borderless image buttons for an article page: text size up and
 * down, text-to-speech and comments. Each button is a public lazy property, so a caller can reach
 * it to attach listeners, and the init block forces all of them to be created by adding them in a
 * fixed left-to-right order. The speech button keeps its play or pause state only in its tag
 * string, which starts as "play" and is rewritten by switchTTSPlayPauseButtonImage.
 */
package ba.localpoint.view.article

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import ba.localpoint.R
import ba.localpoint.model.article.Article

class ArticlePageBottomView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet
) : LinearLayout(context, attributeSet)
{
    /**
     * Built on first access, which happens in addSubviews during init, so the button already
     * exists when a caller reads it.
     */
    val increaseTextButton: ImageButton by lazy {
        ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
            setImageResource(R.drawable.ic_add_black)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // setMargins takes raw pixels, so the 16-pixel horizontal gap looks narrower on
                // denser screens.
                setMargins(16, 0, 16, 0)
            }
        }
    }

    val decreaseTextButton: ImageButton by lazy {
        ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
            setImageResource(R.drawable.ic_remove_black)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(16, 0, 16, 0)
            }
        }
    }

    val ttsPlayPauseButton: ImageButton by lazy {
        ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
            setImageResource(R.drawable.ic_tts)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(16, 0, 16, 0)
            }
            // The tag is the only record of the speech state; "play" is the starting value before
            // any switch call.
            tag = "play"
        }
    }

    val commentsButton: ImageButton by lazy {
        ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
            setImageResource(R.drawable.ic_comment_black)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(16, 0, 16, 0)
            }
        }
    }

    val shareButton: ImageButton by lazy {
        ImageButton(context, null, 0, android.R.style.Widget_DeviceDefault_Button_Borderless).apply {
            setImageResource(R.drawable.ic_share)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(16, 0, 16, 0)
            }
        }
    }

    /**
     * The lazy delegates are ready before init runs, so addSubviews can create and add the buttons
     * here.
     */
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addSubviews()
    }

    // The share button is created but not added to the layout
    private fun addSubviews() {
        addView(increaseTextButton)
        addView(decreaseTextButton)
        addView(ttsPlayPauseButton)
        addView(commentsButton)
    }

    fun setArticle(article: Article) {

    }

    /**
     * true shows the pause image with the tag "pause", false the play image with the tag "play".
     */
    fun switchTTSPlayPauseButtonImage(playing: Boolean) {
        if (playing) {
            ttsPlayPauseButton.setImageResource(R.drawable.ic_tts_pause)
            ttsPlayPauseButton.tag = "pause"
        } else if (!playing) {
            ttsPlayPauseButton.setImageResource(R.drawable.ic_tts)
            ttsPlayPauseButton.tag = "play"
        }
    }
}
