/*
 * One playable source, its menu label, and whether it plays first.
 */
package com.example.fz_video_player_plugin.bean

data class ResolutionUrl(val url: String, val resolution: String, val isDefault: Boolean)
