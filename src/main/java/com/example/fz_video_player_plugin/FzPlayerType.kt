package com.example.fz_video_player_plugin

enum class FzPlayerType(val value: Int) {
    // 点播
    VIDEO(0),

    // 直播
    LIVE(1);

    companion object {
        // Dart 传来的 Int, 其他值都当作 VIDEO
        fun getFzPlayerType(value: Int): FzPlayerType = values().firstOrNull { it.value == value } ?: VIDEO
    }
}
