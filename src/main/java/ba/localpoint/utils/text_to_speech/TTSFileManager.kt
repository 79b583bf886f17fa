package ba.localpoint.utils.text_to_speech

import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import ba.localpoint.App
import ba.localpoint.model.article.Article
import java.io.File
import java.util.HashMap

class TTSFileManager(private val engine: TextToSpeech, private val article: Article) : UtteranceProgressListener() {
    var completion: ((files: ArrayList<File>) -> Unit)? = null
    var onError: (() -> Unit)? = null

    var sentences: List<String> = listOf()
    var files: ArrayList<File> = arrayListOf()
    var doneCount = 0

    /**
     * Splits the text into non-blank lines, one utterance and one file each, named "<article
     * id>_<index>.wav" so later runs can reuse them.
     */
    fun loadToFiles(text: String, completion: (files: ArrayList<File>) -> Unit, onError: () -> Unit) {
        this.completion = completion
        this.onError = onError

        engine.setOnUtteranceProgressListener(this)

        sentences = text.split("\n").filter { it.isNotBlank() }

        for (i in 0 until sentences.size) {
            val params = Bundle()
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, i.toString())

            val localFile = File(App.context.filesDir, "${article.id}_$i.wav")

            // Synthesize only when no non-empty file exists from an earlier run
            if (!localFile.exists() || localFile.length() == 0L) {
                localFile.createNewFile()
                files.add(localFile)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    engine.synthesizeToFile(sentences[i], params, localFile, article.id)
                } else {
                    val hashMap = HashMap<String, String>()
                    hashMap[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = i.toString()

                    @Suppress("DEPRECATION")
                    engine.synthesizeToFile(sentences[i], hashMap, localFile.path)
                }
            } else {
                files.add(localFile)

                // A cached line counts as done, so completion waits for the lines still
                // synthesizing.
                onDone(i.toString())
            }
        }
        // With no line to speak there is nothing to play, and loading ends as an error.
        if (sentences.isEmpty()) onError()
    }

    override fun onStart(utteranceId: String?) { }

    override fun onDone(utteranceId: String?) {
        doneCount += 1

        // Counts done lines rather than ids, cached lines included, so completion fires once,
        // when every line has its file.
        if (doneCount == sentences.size) {
            completion?.invoke(files)
        }
    }

    override fun onError(utteranceId: String?) {
        onError?.invoke()
    }
}
