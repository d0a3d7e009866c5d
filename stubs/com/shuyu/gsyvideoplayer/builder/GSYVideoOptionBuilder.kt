// Replacement for GSYVideoPlayer (not served here): gathers a player's options and applies them all
// to the player in build.
package com.shuyu.gsyvideoplayer.builder

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class GSYVideoOptionBuilder {
    private val options = ArrayList<(StandardGSYVideoPlayer) -> Unit>()

    private fun option(option: (StandardGSYVideoPlayer) -> Unit) = apply { options += option }

    fun setSeekOnStart(seekOnStart: Long) = option { it.seekOnStart = seekOnStart }
    fun setIsTouchWiget(isTouchWiget: Boolean) = option { it.isTouchWiget = isTouchWiget }
    fun setRotateViewAuto(rotateViewAuto: Boolean) = option { it.rotateViewAuto = rotateViewAuto }
    fun setLockLand(lockLand: Boolean) = option { it.lockLand = lockLand }
    fun setAutoFullWithSize(autoFullWithSize: Boolean) = option { it.autoFullWithSize = autoFullWithSize }
    fun setNeedLockFull(needLockFull: Boolean) = option { it.needLockFull = needLockFull }
    fun setShowFullAnimation(showFullAnimation: Boolean) = option { it.showFullAnimation = showFullAnimation }
    fun setReleaseWhenLossAudio(releaseWhenLossAudio: Boolean) = option { it.releaseWhenLossAudio = releaseWhenLossAudio }
    fun setUrl(url: String) = option { it.url = url }
    fun setMapHeadData(mapHeadData: Map<String, String>?) = option { it.mapHeadData = mapHeadData }
    fun setCacheWithPlay(cacheWithPlay: Boolean) = option { it.cacheWithPlay = cacheWithPlay }
    fun setSpeed(speed: Float) = option { it.speed = speed }
    fun setLooping(looping: Boolean) = option { it.looping = looping }
    fun setVideoAllCallBack(callBack: VideoAllCallBack) = option { it.callBack = callBack }

    fun build(player: StandardGSYVideoPlayer) = options.forEach { it(player) }
}
