/*
 * Tells a listener whether VideoPlayer's bottom controls are visible after each tap toggle.
 */
package com.example.fz_video_player_plugin.player

interface OnBottomBarVisibleListener {
    fun onVisible(visible: Boolean)
}
