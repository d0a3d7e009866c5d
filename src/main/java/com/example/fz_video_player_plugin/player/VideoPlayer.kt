/*
 * Extends StandardGSYVideoPlayer with mute, speed and resolution controls in the bottom bar, a
 * key-frame label while dragging, a live mode without seeking, and danmaku text scrolling across
 * the video. Danmaku come from two sources: a list fed one item per second by a self-reposting
 * runnable, and text inserted at once. Several switch methods act on currentPlayer, so they reach
 * the full-screen copy that newFullPlayer builds with the same options, listeners, label and list
 * position. Mute lives in the shared GSYVideoManager, so both copies see it.
 */
package com.example.fz_video_player_plugin.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import com.example.fz_video_player_plugin.FzPlayerType
import com.example.fz_video_player_plugin.bean.ResolutionUrl
import com.example.fz_video_player_plugin.custom.OnVideoStartBufferListener
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class VideoPlayer(
    context: Context,
    private var playerType: FzPlayerType,
    private val primaryColor: String,
    private val danmakuColor: String,
    private val danmakuEnable: Boolean,
    private val speedEnable: Boolean,
    speed: Double,
    private val danmakuCycle: Boolean,
    private var resolutionUrls: MutableList<ResolutionUrl>?,
    private val keyFrames: List<Pair<Double, String>>?,
    mute: Boolean,
    private val refreshMute: (Boolean) -> Unit,
    private val refreshSpeed: (Double) -> Unit
) : StandardGSYVideoPlayer(context) {
    private var bottomBarVisibleListener: OnBottomBarVisibleListener? = null
    private var startBufferListener: OnVideoStartBufferListener? = null

    // 弹幕: 从右向左穿过视频的文字
    private val danmakuLayer = FrameLayout(context)
    /**
     * Next list item for the feed to show; set back to 0 by setUpDanmakus and resetDanmakus, and
     * after the last item when cycling.
     */
    private var danmakus: List<String> = emptyList()
    private var danmakuIndex = 0
    /**
     * Counter that only grows; taken modulo DANMAKU_ROWS, it chooses the lane of each new text.
     */
    private var danmakuRow = 0
    /**
     * Animators still running, so that pause, resume and reset reach every visible text; each one
     * removes itself when it ends.
     */
    private val danmakuAnimators = mutableListOf<Animator>()
    private val danmakuFeed = object : Runnable {
        // Reposts itself every DANMAKU_INTERVAL whether or not it showed anything, so it keeps
        // ticking until removeCallbacks stops it. Text appears only while this instance is
        // currentPlayer and playing, which keeps the inline player quiet while its full-screen
        // copy feeds. With cycling, the list a, b shows a, b, a, b and so on; without it, the feed
        // stops after b.
        override fun run() {
            if (currentPlayer === this@VideoPlayer && currentState == CURRENT_STATE_PLAYING && danmakuIndex < danmakus.size) {
                showDanmaku(danmakus[danmakuIndex++], Color.WHITE)
                if (danmakuCycle && danmakuIndex == danmakus.size) danmakuIndex = 0
            }
            postDelayed(this, DANMAKU_INTERVAL)
        }
    }

    private val keyFrameTextView = label(this, "")
    private val muteButton = label(bottomContainer, "")
    /**
     * Starts from the creation speed: 1.25 shows 1.25X.
     */
    private val speedButton = label(bottomContainer, "${speed}X")
    private val resolutionButton = label(bottomContainer, "")

    /**
     * The property initializers above run before this block, so the layer and labels it uses
     * already exist; the block must stay below them.
     */
    init {
        // Index 1 puts the layer right after the first child, above it and below the children
        // after it; the tests look the layer up at that index.
        addView(danmakuLayer, 1)
        keyFrameTextView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        keyFrameTextView.visibility = View.GONE
        speedButton.visibility = if (speedEnable) View.VISIBLE else View.GONE
        speedButton.setOnClickListener {
            // Menu item ids are SPEEDS indexes: item 5 gives 2.0, which is labelled 2.0X and
            // reported as 2.0 through refreshSpeed.
            showMenu(speedButton, SPEEDS.map { "${it}X" }) {
                switchSpeed("${SPEEDS[it]}X")
                refreshSpeed(SPEEDS[it])
            }
        }
        setMuted(mute)
        muteButton.setOnClickListener {
            // Toggles from the manager's mute state rather than from the label, then reports the
            // new state through refreshMute.
            val muted = !GSYVideoManager.instance().isNeedMute()
            setMuted(muted)
            refreshMute(muted)
        }
        showResolutions()
        resolutionButton.setOnClickListener {
            // Without a list the button does nothing; with one, the picked source replaces the
            // current one and resumes at the current position.
            val urls = resolutionUrls ?: return@setOnClickListener
            showMenu(resolutionButton, urls.map { it.resolution }) { playResolution(urls[it], currentPosition.toLong()) }
        }
        switchViewType(playerType)
        // An empty string keeps the default tints; any other value must be a color that
        // Color.parseColor accepts, or it throws.
        if (primaryColor.isNotEmpty()) {
            val color = ColorStateList.valueOf(Color.parseColor(primaryColor))
            progressBar.progressTintList = color
            progressBar.thumbTintList = color
            listOf(muteButton, speedButton, resolutionButton).forEach { it.setTextColor(color) }
        }
    }

    fun setOnBottomBarVisibleListener(listener: OnBottomBarVisibleListener) {
        bottomBarVisibleListener = listener
    }

    fun setOnVideoStartBufferListener(listener: OnVideoStartBufferListener) {
        startBufferListener = listener
    }

    fun onTap() = onClickUiToggle(null)

    fun onDoubleTap() = clickStartIcon()

    override fun onClickUiToggle(e: MotionEvent?) {
        super.onClickUiToggle(e)
        // Read after super has toggled the bars, so the listener gets the new visibility.
        bottomBarVisibleListener?.onVisible(bottomContainer.visibility == View.VISIBLE)
    }

    override fun onInfo(what: Int, extra: Int) {
        // Only the start of buffering is forwarded; this override ignores every other info code.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) startBufferListener?.onVideoStartBuffer()
    }

    fun switchTitle(title: String) {
        setTitle(title)
        fullWindowPlayer?.setTitle(title)
    }

    fun switchUrl(url: String) {
        currentPlayer.url = url
        // Resets the start offset so that the new URL plays from its beginning instead of from an
        // earlier seek.
        currentPlayer.seekOnStart = 0
        currentPlayer.startPlayLogic()
    }

    private fun setMuted(muted: Boolean) {
        GSYVideoManager.instance().setNeedMute(muted)
        muteButton.text = if (muted) "静音" else "声音"
    }

    fun switchSpeed(label: String) {
        // Applies to the player currently shown, inline or full screen. The label "1.5X" sets
        // speed 1.5; a label without a number before X throws NumberFormatException.
        val player = currentPlayer as VideoPlayer
        player.setSpeed(label.removeSuffix("X").toFloat())
        player.speedButton.text = label
    }

    private fun showMenu(anchor: View, items: List<String>, onPick: (Int) -> Unit) {
        val menu = PopupMenu(context, anchor)
        // Each item's id and order are its list index, so onPick receives the position: the third
        // item gives 2.
        items.forEachIndexed { index, item -> menu.menu.add(0, index, index, item) }
        menu.setOnMenuItemClickListener {
            onPick(it.itemId)
            true
        }
        menu.show()
    }

    // 清晰度: 默认的, 否则第一个
    private fun showResolutions(): ResolutionUrl? {
        val urls = resolutionUrls.orEmpty()
        // Given SD and HD with HD as default, HD is shown; with no default the first source is
        // used, and a null or empty list hides the button and returns null.
        val current = urls.firstOrNull { it.isDefault } ?: urls.firstOrNull()
        resolutionButton.text = current?.resolution
        resolutionButton.visibility = if (current != null) View.VISIBLE else View.GONE
        return current
    }

    private fun playResolution(resolution: ResolutionUrl, position: Long) {
        resolutionButton.text = resolution.resolution
        // url and seekOnStart must be set before startPlayLogic, which then plays from position in
        // milliseconds.
        url = resolution.url
        seekOnStart = position
        startPlayLogic()
    }

    fun switchResolutionUrls(urls: MutableList<ResolutionUrl>) {
        val player = currentPlayer as VideoPlayer
        // The new list is shown on the current player and its chosen source plays from 0; an empty
        // list only hides the button and leaves the current video playing.
        player.resolutionUrls = urls
        player.showResolutions()?.let { player.playResolution(it, 0) }
    }

    fun switchViewType(type: FzPlayerType) {
        playerType = type
        val visibility = if (type == FzPlayerType.LIVE) View.GONE else View.VISIBLE
        // LIVE hides the progress bar and both time labels; VIDEO shows them again.
        listOf(progressBar, currentTimeTextView, totalTimeTextView).forEach { it.visibility = visibility }
    }

    // 直播不能拖动
    override fun seekTo(position: Long) {
        // Seeks are passed on only for VIDEO, so LIVE ignores seeks from both Dart and the bar.
        if (playerType == FzPlayerType.VIDEO) super.seekTo(position)
    }

    // 拖动进度条时显示关键帧
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onProgressChanged(seekBar, progress, fromUser)
        if (!fromUser) return
        // progress is a percentage of the duration in milliseconds: progress 60 of a 100,000 ms
        // video gives 60.0 seconds.
        val seconds = progress * duration / 100 / 1000.0
        // Picks the latest key frame at or before that time. With frames at 10 and 50 seconds, 60
        // seconds gives the frame at 50; 5 seconds gives none, and the label is hidden.
        val frame = keyFrames.orEmpty().filter { it.first <= seconds }.maxByOrNull { it.first }
        keyFrameTextView.text = frame?.second
        keyFrameTextView.visibility = if (frame != null) View.VISIBLE else View.GONE
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        super.onStopTrackingTouch(seekBar)
        keyFrameTextView.visibility = View.GONE
    }

    fun setUpDanmakus(list: List<String>) {
        danmakus = list
        danmakuIndex = 0
        // Removing the feed first stops a second copy from ticking beside it; the post then shows
        // the first item on the next looper turn.
        removeCallbacks(danmakuFeed)
        post(danmakuFeed)
    }

    fun insertDanmaku(text: String) {
        // Inserted text uses danmakuColor, or white when it is empty, and appears at once on the
        // player currently shown.
        val color = if (danmakuColor.isEmpty()) Color.WHITE else Color.parseColor(danmakuColor)
        (currentPlayer as VideoPlayer).showDanmaku(text, color)
    }

    fun resetDanmakus() {
        // A copy is iterated because cancel ends each animator, and its end listener removes it
        // from danmakuAnimators. The feed keeps running, so the list starts again from its first
        // item.
        danmakuAnimators.toList().forEach { it.cancel() }
        danmakuIndex = 0
    }

    fun danmakuOnResume() = danmakuAnimators.forEach { it.resume() }

    private fun showDanmaku(text: String, color: Int) {
        // When disabled, neither list items nor inserted text appear.
        if (!danmakuEnable) return
        val view = TextView(context)
        view.text = text
        view.setTextColor(color)
        view.setShadowLayer(2f, 1f, 1f, Color.BLACK)
        // Measuring with unspecified specs gives the text's natural size before layout, which the
        // lane offset and the off-screen end point need.
        view.measure(0, 0)
        danmakuLayer.addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Five lanes are stacked by text height: with 40 px text they sit at 0, 40, 80, 120 and
        // 160, and the sixth text goes back to 0.
        view.translationY = (danmakuRow++ % DANMAKU_ROWS) * view.measuredHeight.toFloat()
        // Moves at constant speed over DANMAKU_DURATION, from the player's right edge until it is
        // fully past the left edge.
        val animator = ObjectAnimator.ofFloat(view, "translationX", width.toFloat(), -view.measuredWidth.toFloat())
        animator.duration = DANMAKU_DURATION
        animator.interpolator = LinearInterpolator()
        animator.addListener(object : AnimatorListenerAdapter() {
            // Also runs on cancel, so each text leaves both the layer and the list once it ends.
            override fun onAnimationEnd(animation: Animator) {
                danmakuLayer.removeView(view)
                danmakuAnimators.remove(animation)
            }
        })
        danmakuAnimators += animator
        animator.start()
    }

    override fun onVideoPause() {
        super.onVideoPause()
        // Texts freeze with the video and go on from the same place on resume.
        danmakuAnimators.forEach { it.pause() }
    }

    override fun onVideoResume(seek: Boolean) {
        super.onVideoResume(seek)
        danmakuOnResume()
    }

    override fun release() {
        super.release()
        // Stops the feed, which would otherwise keep reposting itself.
        removeCallbacks(danmakuFeed)
    }

    // 全屏时的播放器带着同样的选项、倍速、弹幕和监听
    override fun newFullPlayer(context: Context): StandardGSYVideoPlayer {
        // Takes the current speed and the manager's mute state rather than the creation values;
        // the copy shares the same resolution list object.
        val full = VideoPlayer(context, playerType, primaryColor, danmakuColor, danmakuEnable, speedEnable, speed.toDouble(),
            danmakuCycle, resolutionUrls, keyFrames, GSYVideoManager.instance().isNeedMute(), refreshMute, refreshSpeed)
        full.bottomBarVisibleListener = bottomBarVisibleListener
        full.startBufferListener = startBufferListener
        full.resolutionButton.text = resolutionButton.text
        full.danmakus = danmakus
        // The copy goes on with the list from the same item and starts its own feed; this
        // instance's feed keeps running but shows nothing while the copy is current.
        full.danmakuIndex = danmakuIndex
        full.post(full.danmakuFeed)
        return full
    }

    companion object {
        /**
         * The order defines the speed menu's item indexes.
         */
        val SPEEDS = listOf(0.5, 0.75, 1.0, 1.25, 1.5, 2.0)
        private const val DANMAKU_INTERVAL = 1000L
        private const val DANMAKU_DURATION = 8000L
        private const val DANMAKU_ROWS = 5
    }
}
