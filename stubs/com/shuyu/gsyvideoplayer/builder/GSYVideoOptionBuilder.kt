// Replacement for GSYVideoPlayer (not served here): gathers the options its player uses and applies
// them in build; it takes the others and ignores them.
package com.shuyu.gsyvideoplayer.builder

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class GSYVideoOptionBuilder {
    private val options = ArrayList<(StandardGSYVideoPlayer) -> Unit>()

    private fun option(option: (StandardGSYVideoPlayer) -> Unit) = apply { options += option }

    fun setSeekOnStart(seekOnStart: Long) = option { it.seekOnStart = seekOnStart }
    /**
     * This stub drops isTouchWiget, rotateViewAuto, needLockFull, showFullAnimation,
     * releaseWhenLossAudio and cacheWithPlay, which GSYVideoPlayer's builder applies to the player
     * in build.
     */
    fun setIsTouchWiget(isTouchWiget: Boolean) = this
    fun setRotateViewAuto(rotateViewAuto: Boolean) = this
    fun setLockLand(lockLand: Boolean) = option { it.lockLand = lockLand }
    fun setAutoFullWithSize(autoFullWithSize: Boolean) = option { it.autoFullWithSize = autoFullWithSize }
    fun setNeedLockFull(needLockFull: Boolean) = this
    fun setShowFullAnimation(showFullAnimation: Boolean) = this
    fun setReleaseWhenLossAudio(releaseWhenLossAudio: Boolean) = this
    fun setUrl(url: String) = option { it.url = url }
    fun setMapHeadData(mapHeadData: Map<String, String>?) = option { it.mapHeadData = mapHeadData }
    fun setCacheWithPlay(cacheWithPlay: Boolean) = this
    fun setSpeed(speed: Float) = option { it.speed = speed }
    fun setLooping(looping: Boolean) = option { it.looping = looping }
    fun setVideoAllCallBack(callBack: VideoAllCallBack) = option { it.callBack = callBack }

    fun build(player: StandardGSYVideoPlayer) = options.forEach { it(player) }
}
