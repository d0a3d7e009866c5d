/*
 * Implemented by callers that want to hear when VideoPlayer's media starts buffering.
 */
package com.example.fz_video_player_plugin.custom

interface OnVideoStartBufferListener {
    fun onVideoStartBuffer()
}
