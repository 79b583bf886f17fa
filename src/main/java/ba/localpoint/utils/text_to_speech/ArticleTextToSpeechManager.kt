package ba.localpoint.utils.text_to_speech

import android.speech.tts.TextToSpeech
import android.text.Html
import ba.localpoint.App
import ba.localpoint.model.article.Article
import ba.localpoint.utils.config.Config
import java.util.Locale

/**
 * Lazily builds audio for one article: the first playOrPause creates the engine, and playback
 * control starts only after every sentence file exists.
 */
class ArticleTextToSpeechManager(val article: Article) : TextToSpeech.OnInitListener {
    private lateinit var engine: TextToSpeech
    private var ttsFileManager: TTSFileManager? = null
    internal var playMedia: PlayMedia? = null

    var didStartLoading: (() -> Unit)? = null
    var didFinishLoading: (() -> Unit)? = null
    var didChangeMPState: ((isPlaying: Boolean) -> Unit)? = null

    private fun getTextToSpeech(): String {
        return if (article.text != null) Html.fromHtml(article.text)?.toString() ?: "" else ""
    }

    /**
     * Runs on the engine's init callback; on failure loading ends with no playMedia, so the next
     * playOrPause loads again.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            engine.language = Locale(Config.language)

            ttsFileManager = TTSFileManager(engine, article).apply {
                // Both outcomes end loading, but only success creates playMedia, so after an error
                // the next playOrPause loads again.
                loadToFiles(getTextToSpeech(), { files ->
                    playMedia = PlayMedia(files)

                    playMedia?.onPlay = {
                        didChangeMPState?.invoke(true)
                    }
                    playMedia?.onPause = {
                        didChangeMPState?.invoke(false)
                    }

                    didFinishLoading?.invoke()
                }, {
                    didFinishLoading?.invoke()
                })
            }
        } else {
            didFinishLoading?.invoke()
        }
    }

    private fun load() {
        didStartLoading?.invoke()

        // An engine from an earlier tap or a failed load is let go before the next one starts.
        if (::engine.isInitialized) engine.shutdown()
        engine = TextToSpeech(App.context, this)
    }

    fun play() {
        playMedia?.play()
        didChangeMPState?.invoke(true)
    }

    fun pause() {
        playMedia?.pause()
        didChangeMPState?.invoke(false)
    }

    /**
     * While playMedia is null every call goes to load(), so a tap during loading starts loading
     * again with a new engine.
     */
    fun playOrPause() {
        if (playMedia == null) {
            load()
        } else {
            playMedia?.pauseOrPlay()?.let { isPlaying ->
                didChangeMPState?.invoke(isPlaying)
            }
        }
    }

    /**
     * Releases the engine, if load() ever ran, and the player.
     */
    fun shutdown() {
        if (::engine.isInitialized) engine.shutdown()
        playMedia?.release()
    }
}
