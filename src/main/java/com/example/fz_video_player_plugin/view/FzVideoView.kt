/*
 * Hosts a Flutter platform view that wraps a VideoPlayer and connects it to Dart through one
 * MethodChannel. The init block reads the creation arguments and picks the global render type. It
 * then builds the player and hands the remaining settings to initVideo. initVideo configures the
 * player through GSYVideoOptionBuilder, turns GSY playback callbacks into channel events and
 * installs the handler for Dart commands. The isPause flag is shared by the callbacks and the
 * handler, and getView starts playback on its first call only. dispose detaches the handler and
 * releases the player.
 */
package com.example.fz_video_player_plugin.view

import android.app.Activity
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import com.example.fz_video_player_plugin.FzPlayerType
import com.example.fz_video_player_plugin.bean.ResolutionUrl
import com.example.fz_video_player_plugin.custom.CustomGaussianBlurEffect
import com.example.fz_video_player_plugin.custom.GSYVideoGLViewCustomRender
import com.example.fz_video_player_plugin.custom.OnVideoStartBufferListener
import com.example.fz_video_player_plugin.player.OnBottomBarVisibleListener
import com.example.fz_video_player_plugin.player.VideoPlayer
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.render.view.GSYVideoGLView
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Each instance serves one platform view id and passes itself to mVideo as the bottom-bar and
 * buffer listener. This routes those player events through onVisible and onVideoStartBuffer to the
 * same channel.
 */
class FzVideoView(
    private val id: Int,
    private val viewArgs: Any?,
    private val channel: MethodChannel,
    private val activity: Activity,
    private var videoPlayerType: FzPlayerType = FzPlayerType.VIDEO
) :
    PlatformView,
    DefaultLifecycleObserver,
    OnBottomBarVisibleListener,
    OnVideoStartBufferListener {
    private val mVideo: VideoPlayer
    private lateinit var mVideoOptions: GSYVideoOptionBuilder
    /**
     * Guards getView so that startPlayLogic runs once, on the first call. Later calls only return
     * the existing view.
     */
    private var hasCreate: Boolean = false
    /**
     * Set by onClickStop and by the "pause" and "stop" commands, and cleared by the prepare and
     * resume callbacks. The "play" command reads it to choose between resuming and starting
     * playback from scratch.
     */
    private var isPause: Boolean = false
    private var isPlay: Boolean = false
    private var videoTitle: String = ""
    /**
     * Kept as a field because it is read twice: in init to choose the render type, and later in
     * initVideo to attach the blur filter and GL renderer.
     */
    private var blurEnable = false

    init {
        // These locals are the defaults when viewArgs is not a Map. In that case the player is
        // built with an empty url, speed 1.0, seekTime 0 and lockLand true.
        var primaryColor = ""
        var danmakuColor = ""
        var filePath = ""
        var danmakuCycle = false
        var url = ""
        var lockLand = true
        var looping = false
        var danmakuEnable = false
        var speedEnable = false
        var mute = false
        var requestHeader: HashMap<String, String>? = null
        var seekTime: Int? = 0
        var resolutionUrls: MutableList<ResolutionUrl>? = null
        var keyFrames: List<Pair<Double, String>>? = null
        var speed = 1.0

        if (viewArgs is Map<*, *>) {
            primaryColor = viewArgs["primaryColor"]?.toString() ?: ""
            danmakuColor = viewArgs["userDanmakuColor"]?.toString() ?: ""
            if (viewArgs["title"] is String) {
                videoTitle = viewArgs["title"] as String
            }
            filePath = viewArgs["filePath"]?.toString() ?: ""
            url = filePath
            if (filePath.isEmpty()) {
                url = viewArgs["url"].toString()
            }

            // Each flag is enabled only by a Boolean true value. lockLand therefore defaults to
            // true when viewArgs is not a Map, but becomes false when the Map lacks the key.
            danmakuEnable = viewArgs["danmakuEnable"] == true
            speedEnable = viewArgs["speedEnable"] == true
            danmakuCycle = viewArgs["isDanmakuCycle"] == true
            lockLand = viewArgs["lockLand"] == true
            looping = viewArgs["looping"] == true
            mute = viewArgs["mute"] == true
            requestHeader = viewArgs["requestHeader"] as HashMap<String, String>?

            val list = viewArgs["resolutionUrls"] as? List<*>
            if (!list.isNullOrEmpty()) {
                // resolutionUrls takes priority over both filePath and url. The first entry is the
                // fallback, and an entry flagged isDefault replaces it. An empty list is ignored.
                url = (list[0] as Map<*, *>)["url"].toString()
                // Example: for [{url: a}, {url: b, isDefault: true}] the url is first set to a and
                // then replaced by b. With no flagged entry it stays a.
                val defaultUrl =
                    list.firstOrNull { (it as Map<*, *>)["isDefault"] == true } as? Map<*, *>
                if (defaultUrl != null) {
                    url = defaultUrl["url"].toString()
                }
                // Every entry is kept, in order. isDefault becomes true only when the value is the
                // Boolean true, so a missing flag or a string flag counts as false.
                resolutionUrls = list.map {
                    val entry = it as Map<*, *>
                    ResolutionUrl(
                        entry["url"].toString(),
                        entry["resolution"].toString(),
                        true == entry["isDefault"]
                    )
                }.toMutableList()
            }

            // Dart sends each key frame as a [seconds, label] list, which becomes a Pair here.
            keyFrames = (viewArgs["keyFrames"] as? List<*>)?.map { (it as List<*>).let { f -> Pair((f[0] as Number).toDouble(), f[1].toString()) } }

            // seekTime is given in seconds, and only a positive Int replaces the default 0.
            // initVideo later turns it into milliseconds, for example 5 becomes 5000.
            val time = viewArgs["seekTime"] as? Int
            if (time != null && time > 0) {
                seekTime = time
            }

            // 设置倍速
            val mySpeed = (viewArgs["speed"] as? Number)?.toDouble()
            if (mySpeed != null && mySpeed > 0) {
                // 可选倍速
                if (VideoPlayer.SPEEDS.contains(mySpeed)) {
                    speed = mySpeed
                } else {
                    println("倍速格式错误-> speed")
                }
            }
            blurEnable = viewArgs["blurEnable"] == true

        }

        // GSYVideoType.setRenderType is a global setting, so it is applied before VideoPlayer is
        // constructed, and set back for views without blur.
        GSYVideoType.setRenderType(if (blurEnable) GSYVideoType.GLSURFACE else GSYVideoType.TEXTURE)

        // mVideo must be assigned before initVideo, which configures it. The two lambdas forward
        // mute and speed changes made inside the player to Dart as onMuteChanged and
        // onSpeedChanged.
        mVideo = VideoPlayer(activity,
            videoPlayerType,
            primaryColor,
            danmakuColor,
            danmakuEnable,
            speedEnable,
            speed,
            danmakuCycle,
            resolutionUrls,
            keyFrames,
            mute,
            refreshMute = { muted -> channel.invokeMethod("onMuteChanged", muted) },
            refreshSpeed = { speed -> channel.invokeMethod("onSpeedChanged", speed) }
        )
        initVideo(
            url,
            "",
            lockLand,
            looping,
            requestHeader,
            seekTime,
            speed
        )
    }

    /**
     * The first call starts playback with the options built in initVideo. Every call returns the
     * same VideoPlayer instance.
     */
    override fun getView(): View {
        if (!hasCreate) {
            mVideo.startPlayLogic()
            hasCreate = true
        }

        return mVideo
    }

    /**
     * Builds the player options, the playback callbacks, the fullscreen button action, the
     * optional blur rendering and the Dart command handler. Dart commands only work once this has
     * run.
     */
    private fun initVideo(
        url: String,
        coverUrl: String,
        lockLand: Boolean,
        looping: Boolean,
        requestHeader: HashMap<String, String>?,
        seekTime: Int?,
        speed: Double,
    ) {

        // This assigns the option list on the GSYVideoManager singleton, replacing any list set
        // there before, not only for this view.
        GSYVideoManager.instance().optionModelList =
            listOf(VideoOptionModel(4, "seek-at-start", 1))

        mVideo.id = id

        mVideo.backButton.visibility = View.GONE

        mVideoOptions = GSYVideoOptionBuilder()

        // Converts seconds to milliseconds, for example 12 becomes 12000. The default seekTime of
        // 0 gives a start offset of 0.
        seekTime?.let {
            mVideoOptions.setSeekOnStart((it * 1000).toLong())
        }

        // autoFullWithSize is always the opposite of lockLand. The url, headers, speed and looping
        // come from the creation arguments.
        mVideoOptions
            .setIsTouchWiget(true)
            .setRotateViewAuto(true)
            .setLockLand(lockLand)
            .setAutoFullWithSize(!lockLand)
            .setNeedLockFull(true)
            .setShowFullAnimation(false)
            .setReleaseWhenLossAudio(false)
            .setUrl(url)
            .setMapHeadData(requestHeader)
            .setCacheWithPlay(true)
            .setSpeed(speed.toFloat())
            .setLooping(looping)
            .setVideoAllCallBack(object : GSYSampleCallBack() {
                // 播放完成
                override fun onAutoComplete(url: String?, vararg objects: Any?) {
                    super.onAutoComplete(url, *objects)
                    channel.invokeMethod("playDidEnd", null)
                }

                // Once the media is prepared, the view is marked as playing and not paused, and
                // Dart receives "playing".
                override fun onPrepared(url: String?, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    isPlay = true
                    isPause = false
                    channel.invokeMethod("playing", null)
                }

                // 播放错误
                override fun onPlayError(url: String?, vararg objects: Any?) {
                    super.onPlayError(url, *objects)
                    channel.invokeMethod("error", null)
                }

                override fun onClickStartIcon(url: String?, vararg objects: Any?) {
                    super.onClickStartIcon(url, *objects)
                    channel.invokeMethod("playing", null)
                }

                // Resuming from the inline player also resumes danmaku on mVideo before Dart is
                // told "playing".
                override fun onClickResume(url: String?, vararg objects: Any?) {
                    super.onClickResume(url, *objects)
                    isPlay = true
                    isPause = false
                    mVideo.danmakuOnResume()
                    channel.invokeMethod("playing", null)
                }

                override fun onClickResumeFullscreen(url: String?, vararg objects: Any?) {
                    super.onClickResumeFullscreen(url, *objects)
                    (mVideo.currentPlayer as VideoPlayer).danmakuOnResume()
                    channel.invokeMethod("playing", null)
                }

                override fun onClickStartThumb(url: String?, vararg objects: Any?) {
                    super.onClickStartThumb(url, *objects)
                }

                // 暂停
                override fun onClickStop(url: String?, vararg objects: Any?) {
                    super.onClickStop(url, *objects)
                    isPlay = false
                    isPause = true
                    channel.invokeMethod("pause", null)
                }

                // 全屏暂停
                override fun onClickStopFullscreen(url: String?, vararg objects: Any?) {
                    super.onClickStopFullscreen(url, *objects)
                    channel.invokeMethod("pause", null)
                }

                // 退出全屏
                override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
                    super.onQuitFullscreen(url, *objects)
                    // 退出全屏通知flutter
                    channel.invokeMethod("exitFullScreen", null)
                    // On leaving fullscreen the inline top bar and title are hidden and the UI
                    // toggle is triggered. After a 400 ms delay onTap runs on mVideo.
                    mVideo.topContainer.visibility = View.INVISIBLE
                    mVideo.titleTextView.visibility = View.INVISIBLE
                    mVideo.onClickUiToggle(null)
                    mVideo.postDelayed({
                        mVideo.onTap()
                    }, 400L)
                }

                // 进入全屏
                override fun onEnterFullscreen(url: String?, vararg objects: Any?) {
                    super.onEnterFullscreen(url, *objects)
                    channel.invokeMethod("enterFullScreen", null)
                }

            })
            .build(mVideo)

        // Replaces the fullscreen button's click action. It enters window fullscreen and makes the
        // top container and title visible, which is the reverse of what onQuitFullscreen hides.
        mVideo.getFullscreenButton().setOnClickListener {
            mVideo.startWindowFullscreen(activity, true, true)
            mVideo.topContainer.visibility = View.VISIBLE
            mVideo.titleTextView.visibility = View.VISIBLE
        }

        mVideo.setTitle(videoTitle)

        // The blur filter and custom GL renderer are attached only when blurEnable is set. That is
        // also the only case in which init selected GLSURFACE rendering.
        if (blurEnable) {
            mVideo.setEffectFilter(CustomGaussianBlurEffect(6.0f, 3));
            mVideo.setCustomGLRenderer(GSYVideoGLViewCustomRender());
            mVideo.setGLRenderMode(GSYVideoGLView.MODE_RENDER_SIZE);
        }

        // Each handled command answers exactly once through result.success. Several commands act
        // on currentPlayer, so they reach the fullscreen player while it is showing.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "play" -> {
                    // After a pause, "play" resumes in place and sends "playing" itself. Otherwise
                    // startPlayLogic starts the stream again, and "playing" follows from
                    // onPrepared.
                    if (isPause) {
                        mVideo.currentPlayer.onVideoResume(false)
                        channel.invokeMethod("playing", null)
                        isPause = false
                    } else {
                        mVideo.startPlayLogic()
                    }
                    result.success("video start")
                }

                "pause" -> {
                    mVideo.currentPlayer.onVideoPause()
                    isPause = true
                    channel.invokeMethod("pause", null)
                    result.success("video stop")
                }

                "stop" -> {
                    // Same as "pause", except that no "pause" event is sent back to Dart.
                    mVideo.currentPlayer.onVideoPause()
                    isPause = true
                    result.success("video stop")
                }

                "resume" -> {
                    mVideo.currentPlayer.onVideoResume(false)
                    channel.invokeMethod("playing", null)
                    result.success("video stop")
                }

                "release" -> {
                    dispose()
                    result.success(true)
                }

                "doubleTap" -> {
                    mVideo.onDoubleTap()
                    result.success(true)
                }

                "addDanmaku" -> {
                    mVideo.insertDanmaku(call.arguments.toString())
                    result.success(true)
                }

                "setDanmakus" -> {
                    // 设置弹幕（传入一个字符串数组）
                    mVideo.setUpDanmakus(call.arguments as List<String>)
                    result.success(true)
                }

                "fullScreen" -> {
                    mVideo.startWindowFullscreen(activity, true, true)
                    result.success(true)
                }

                "exitFullScreen" -> {
                    // Replies with the Boolean returned by GSYVideoManager.backFromWindowFull for
                    // this activity.
                    result.success(GSYVideoManager.backFromWindowFull(activity))
                }

                "getSize" -> {
                    // Replies with a single comma-separated string, for example "1920,1080".
                    result.success("${mVideo.currentVideoWidth},${mVideo.currentVideoHeight}")
                }

                "tap" -> {
                    mVideo.onTap()
                    result.success(true)
                }

                "mute" -> {
                    // Mute is set on the GSYVideoManager singleton, not on mVideo alone.
                    GSYVideoManager.instance().setNeedMute(true)
                    result.success(true)
                }

                "replay" -> {
                    // Playback restarts through startPlayLogic and the danmaku list is reset.
                    mVideo.startPlayLogic()
                    mVideo.resetDanmakus()
                    result.success(true)
                }

                "seek" -> {
                    val seek = call.arguments
                    if (seek is Int) {
                        // Only an Int is accepted and it is read as seconds, so 30 seeks to 30000
                        // ms. Other argument types are ignored but still answered with true.
                        mVideo.seekTo(seek * 1000L)
                    }
                    result.success(true)
                }

                "getProgress" -> {
                    // Integer division truncates milliseconds to whole seconds, for example 65400
                    // gives 65.
                    result.success(mVideo.currentPosition / 1000)
                }

                "setTitle" -> {
                    val title = call.arguments
                    if (title is String && title.isNotEmpty()) {
                        mVideo.switchTitle(title)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }

                "switchUrl" -> {
                    // Replies false only when the argument is null. Any other value is passed as
                    // text to switchUrl.
                    val videoUrl = call.arguments?.toString()
                    videoUrl?.let { mVideo.switchUrl(it) }
                    result.success(videoUrl != null)
                }

                "switchResolutionUrls" -> {
                    // A null or non-list argument yields an empty list, which is still passed to
                    // switchResolutionUrls.
                    val list = call.arguments as? List<*>
                    val resolutionUrls: MutableList<ResolutionUrl> = list?.map {
                            val entry = it as Map<*, *>
                            ResolutionUrl(
                                entry["url"].toString(),
                                entry["resolution"].toString(),
                                true == entry["isDefault"]
                            )
                        }?.toMutableList() ?: mutableListOf()
                    mVideo.switchResolutionUrls(resolutionUrls)
                    result.success(true)
                }

                "getTitle" -> {
                    result.success(mVideo.title)
                }

                "switchSpeed" -> {
                    val speed = call.arguments
                    // The argument must arrive as a Double listed in VideoPlayer.SPEEDS. It is
                    // formatted with a trailing X, so 1.5 becomes "1.5X" and 2.0 becomes "2.0X".
                    // An Int argument is rejected.
                    if (speed is Double && VideoPlayer.SPEEDS.contains(speed)) {
                        mVideo.switchSpeed("${speed}X")
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }

                "getSpeed" -> {
                    // Reports the speed of the full-window player when one exists, and otherwise
                    // the speed of mVideo.
                    result.success(mVideo.getFullWindowPlayer()?.speed ?: mVideo.speed)
                }

                "reloadPlayer" -> {
                    mVideo.startPlayLogic()
                    result.success("video reloadPlayer")
                }

                "switchPlayerType" -> {
                    val type = call.arguments
                    if (type is Int) {
                        // An Int argument is mapped through FzPlayerType.getFzPlayerType. Any
                        // other argument is rejected with false.
                        mVideo.switchViewType(FzPlayerType.getFzPlayerType(type))
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }

            }
        }
        // These registrations make player events reach onVisible and onVideoStartBuffer below.
        mVideo.setOnBottomBarVisibleListener(this)
        mVideo.setOnVideoStartBufferListener(this)
    }

    /**
     * The handler is removed first so no Dart command reaches the player while it is being
     * released. Playback is stopped only if the manager reports it as playing. Any exception
     * thrown while stopping or releasing is caught and discarded.
     */
    override fun dispose() {
        channel.setMethodCallHandler(null)
        try {
            if (GSYVideoManager.instance().isPlaying) {
                GSYVideoManager.instance().stop()
            }
            mVideo.currentPlayer.release()
        } catch (e: Exception) {
        }
    }

    // 控制器显示/隐藏回调
    override fun onVisible(visible: Boolean) {
        // Tells Dart whether the player controls are now shown (true) or hidden (false).
        channel.invokeMethod("controlViewAppeared", visible)
    }

    // 视频开始出现缓冲
    override fun onVideoStartBuffer() {
        // Sent with no arguments each time the player reports that buffering has started.
        channel.invokeMethod("buffered", null)
    }
}
