// Replacement for GSYVideoPlayer (not served here): what a player tells its owner (url, title, player).
package com.shuyu.gsyvideoplayer.listener

/**
 * Empty default bodies here; GSYVideoPlayer's interface leaves them abstract for GSYSampleCallBack
 * to fill.
 */
interface VideoAllCallBack {
    fun onPrepared(url: String?, vararg objects: Any?) {}
    fun onClickStartIcon(url: String?, vararg objects: Any?) {}
    fun onClickStartThumb(url: String?, vararg objects: Any?) {}
    fun onClickStop(url: String?, vararg objects: Any?) {}
    fun onClickStopFullscreen(url: String?, vararg objects: Any?) {}
    fun onClickResume(url: String?, vararg objects: Any?) {}
    fun onClickResumeFullscreen(url: String?, vararg objects: Any?) {}
    fun onAutoComplete(url: String?, vararg objects: Any?) {}
    fun onEnterFullscreen(url: String?, vararg objects: Any?) {}
    fun onQuitFullscreen(url: String?, vararg objects: Any?) {}
    fun onPlayError(url: String?, vararg objects: Any?) {}
}
