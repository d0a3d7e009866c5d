// Replacement for GSYVideoPlayer (not served here): the android.media.MediaPlayer that all player
// views share; its events go to the view that shows the media now.
package com.shuyu.gsyvideoplayer

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class GSYVideoManager private constructor() {
    var optionModelList: List<VideoOptionModel> = emptyList()
    var mediaPlayer: MediaPlayer? = null
        private set
    private var needMute = false

    /** The player view that hears the media's events. */
    var listener: StandardGSYVideoPlayer? = null
        set(player) {
            field = player
            // Setting the listener also hands the player's surface to the media player in this
            // stub; in GSYVideoPlayer, setListener only keeps the listener, and the surface is set
            // separately.
            mediaPlayer?.setSurface(player?.surface)
        }

    val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying == true

    fun isNeedMute() = needMute

    fun setNeedMute(needMute: Boolean) {
        this.needMute = needMute
        val volume = if (needMute) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    fun stop() {
        mediaPlayer?.stop()
    }

    fun prepare(player: StandardGSYVideoPlayer, url: String, headers: Map<String, String>?, looping: Boolean) {
        releaseMediaPlayer()
        val media = MediaPlayer()
        mediaPlayer = media
        listener = player
        media.setOnPreparedListener { listener?.onPrepared() }
        media.setOnCompletionListener { listener?.onAutoCompletion() }
        media.setOnErrorListener { _, what, extra -> listener?.onError(what, extra); true }
        media.setOnInfoListener { _, what, extra -> listener?.onInfo(what, extra); false }
        try {
            media.setDataSource(player.context, Uri.parse(url), headers)
            media.isLooping = looping
            setNeedMute(needMute)
            media.prepareAsync()
        } catch (e: Exception) {
            player.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        private val instance = GSYVideoManager()

        @JvmStatic
        fun instance() = instance

        /** Closes the fullscreen player shown over the activity and says whether one was open. */
        @JvmStatic
        fun backFromWindowFull(context: Context): Boolean {
            val full = (context as Activity).findViewById<StandardGSYVideoPlayer>(StandardGSYVideoPlayer.FULLSCREEN_ID) ?: return false
            full.exitWindowFullscreen()
            return true
        }
    }
}
