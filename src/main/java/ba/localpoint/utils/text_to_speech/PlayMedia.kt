/*
 * Plays a list of audio files one after another on a single MediaPlayer. Each file is prepared
 * asynchronously; the prepared listener starts it and moves idx on, and the completion listener
 * resets the player and prepares files[idx] while any remain. pauseOrPlay reports whether playback
 * is running afterwards.
 */
package ba.localpoint.utils.text_to_speech

import android.media.MediaPlayer
import android.net.Uri
import ba.localpoint.App
import java.io.File

class PlayMedia(files: ArrayList<File>) {
    private var files: ArrayList<File>
    private var mediaPlayer: MediaPlayer? = null
    private var idx: Int = 0
    // start() is only valid once the current file is prepared.
    private var isPrepared = false

    var onPlay: (() -> Unit)? = null
    var onPause: (() -> Unit)? = null

    init {
        this.files = files

        mediaPlayer = MediaPlayer()
        // The list must not be empty, since files[0] is read here.
        mediaPlayer?.setDataSource(App.context, Uri.fromFile(this.files[idx]))

        mediaPlayer?.setOnPreparedListener {
            isPrepared = true
            play()
            idx += 1
        }

        val tempMP = mediaPlayer

        // Continue with the next file once the current one finishes
        mediaPlayer?.setOnCompletionListener {
            // With three files idx reaches 1, 2 and 3 as each is prepared, so after the third
            // finishes 3 > 3 ends playback.
            if (files.size > idx && tempMP != null) {
                tempMP.reset()
                isPrepared = false
                tempMP.setDataSource(App.context, Uri.fromFile(files[idx]))
                tempMP.prepareAsync()
            }
        }

        mediaPlayer?.prepareAsync()
    }

    fun play(){
        // Before preparation only onPlay fires; the prepared listener starts playback itself.
        if (isPrepared) mediaPlayer?.start()
        onPlay?.invoke()
    }

    fun pause(){
        mediaPlayer?.pause()
        onPause?.invoke()
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun pauseOrPlay(): Boolean {
        return when(mediaPlayer?.isPlaying){
            // Null means the player was released, so nothing plays.
            null -> false
            true -> {
                pause()
                false
            }
            false -> {
                play()
                true
            }
        }
    }
}
