package alverel.agyei.liz.meyadeliveryapp.utils

import android.media.MediaPlayer
import alverel.agyei.liz.meyadeliveryapp.App

/**
 * Starts the shared App.mediaPlayer rather than mp; the player passed in is never used.
 */
object StartOnPreparedListener : MediaPlayer.OnPreparedListener {
    /**
     * Called when the media file is ready for playback.
     *
     * @param mp the MediaPlayer that is ready for playback
     */
    override fun onPrepared(mp: MediaPlayer?) {
        // start the app's media player once prepared
        App.mediaPlayer.start()
    }
}
