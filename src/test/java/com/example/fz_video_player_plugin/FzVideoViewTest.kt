/*
 * Drives the video platform view end to end under Robolectric. Each test opens a view through Host
 * with creation params, calls methods as Dart would, and checks the replies, the events sent back,
 * the shadow MediaPlayer's state and the widgets on screen. setUp registers three sources of 100
 * seconds each, so every open prepares a playable video. Each open creates a view with id 0 that
 * replaces the previous one in Host, and the helpers look only at shown views, so hidden controls
 * count as absent.
 */
package com.example.fz_video_player_plugin

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.fz_video_player_plugin.custom.CustomGaussianBlurEffect
import com.example.fz_video_player_plugin.custom.GSYVideoGLViewCustomRender
import com.example.fz_video_player_plugin.example.Host
import com.example.fz_video_player_plugin.player.VideoPlayer
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.render.view.GSYVideoGLView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FzVideoViewTest {
    private val url = "https://media.example/a.mp4"
    private val url2 = "https://media.example/b.mp4"
    private val file = "/sdcard/v.mp4"
    /**
     * 100,000 ms duration with no preparation delay. This one instance is shared by all three
     * sources, so scheduling on it in a test affects each of them.
     */
    private val media = ShadowMediaPlayer.MediaInfo(100_000, 0)
    private lateinit var host: Host

    @Before
    fun setUp() {
        listOf(url, url2, file).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), media) }
        host = Host(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    private fun open(vararg args: Pair<String, Any?>): VideoPlayer {
        host.open(FzVideoPlayerPlugin.VIDEO_VIEW_TYPE, 0, hashMapOf<String, Any?>("url" to url, *args))
        return host.view.getView() as VideoPlayer
    }

    /**
     * Throws once the media player has been released, because of the non-null assertion.
     */
    private fun mediaPlayer() = GSYVideoManager.instance().mediaPlayer!!

    private fun assertPlays(url: String) = assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer()).dataSource)

    /**
     * Depth-first list of shown views, groups included; a hidden group hides its whole subtree.
     */
    private fun shown(view: View): List<View> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun texts(view: View) = shown(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Returns the first shown TextView whose text equals text exactly, or throws
     * NoSuchElementException.
     */
    private fun label(view: View, text: String) = shown(view).first { it is TextView && it.text == text }

    /**
     * Records each TextView added to the danmaku layer at child index 1 from now on, including
     * ones later removed, so the list is the order texts appeared in.
     */
    private fun danmakus(player: VideoPlayer) = mutableListOf<TextView>().also { shown ->
        (player.getChildAt(1) as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                shown += child as TextView
            }

            override fun onChildViewRemoved(parent: View, child: View) {}
        })
    }

    /**
     * Calls the latest popup's click listener directly with the item at that index, then idles so
     * the playback work it posts runs.
     */
    private fun pick(item: Int) = ShadowPopupMenu.getLatestPopupMenu().let {
        shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(item))
        host.idle()
    }

    private fun resolution(url: String, name: String, isDefault: Boolean = false) =
        mapOf("url" to url, "resolution" to name, "isDefault" to isDefault)

    @Test
    fun openPlaysTheUrlFromSeekTimeWithItsOptions() {
        val headers = hashMapOf("Referer" to "fz")
        val player = open("seekTime" to 5, "looping" to true, "requestHeader" to headers)
        assertEquals(listOf("playing"), host.eventNames())
        assertPlays(url)
        assertTrue(mediaPlayer().isLooping)
        assertEquals(headers, player.mapHeadData)
        // seekTime 5 opens playback at 5 seconds, and progress is reported in seconds.
        assertEquals(5, host.call("getProgress"))
    }

    @Test
    fun filePathWinsOverUrlAndTheDefaultResolutionOverBoth() {
        open("filePath" to file)
        assertPlays(file)
        // An empty resolution list leaves the file in place; in the next open HD wins because it
        // is the default, even though it is listed second.
        open("filePath" to file, "resolutionUrls" to emptyList<Any>())
        assertPlays(file)
        open("filePath" to file, "resolutionUrls" to listOf(resolution(url2, "SD"), resolution(url, "HD", true)))
        assertPlays(url)
    }

    @Test
    fun playPauseStopResumeReloadAndReplay() {
        open()
        for ((method, playing) in listOf("pause" to false, "play" to true, "stop" to false, "resume" to true)) {
            host.call(method)
            assertEquals(playing, GSYVideoManager.instance().isPlaying)
        }
        host.call("reloadPlayer")
        host.call("replay")
        // stop sends no event, while resume, reloadPlayer and replay each send playing.
        assertEquals(listOf("playing", "pause", "playing", "playing", "playing", "playing"), host.eventNames())
    }

    @Test
    fun seekAndProgressAreInWholeSeconds() {
        open()
        host.call("seek", 60)
        host.idle(1500)
        // Seeking to 60 and playing for 1.5 seconds gives 61.5 seconds, reported as 61.
        assertEquals(61, host.call("getProgress"))
    }

    @Test
    fun fullScreenOpensOverTheActivityAndClosesOnce() {
        val player = open("lockLand" to true)
        assertEquals(true, host.call("fullScreen"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.requestedOrientation)
        assertEquals(true, host.call("exitFullScreen"))
        // The second exit answers false because full screen is already closed.
        assertEquals(false, host.call("exitFullScreen"))
        // The full-screen button opens it again, which adds a third full-screen event.
        player.getFullscreenButton().performClick()
        assertEquals(View.VISIBLE, player.topContainer.visibility)
        assertEquals(listOf("enterFullScreen", "exitFullScreen", "enterFullScreen"), host.eventNames().filter { "Full" in it })
    }

    @Test
    fun danmakuShowsTheListInTurnAndInsertedTextAtOnceAndRestartsOnReplay() {
        val player = open("danmakuEnable" to true, "userDanmakuColor" to "#FF0000")
        val shown = danmakus(player)
        host.call("setDanmakus", listOf("a", "b"))
        // The feed shows a at once and b after 1000 ms; x then appears on insertion, and replay
        // starts the list again with a.
        host.idle(1000)
        host.call("addDanmaku", "x")
        host.call("replay")
        assertEquals(listOf("a", "b", "x", "a"), shown.map { it.text }.take(4))
        // The third text is the inserted one, coloured by userDanmakuColor.
        assertEquals(Color.RED, shown[2].currentTextColor)
    }

    @Test
    fun danmakuPausesWithTheVideo() {
        val player = open("danmakuEnable" to true)
        player.insertDanmaku("x")
        host.call("pause")
        // Twenty seconds is far past the 8-second animation, so the text still being shown proves
        // its animator paused with the video.
        host.idle(20_000)
        assertTrue("x" in texts(player))
        host.call("play")
        assertFalse("x" in texts(player))
    }

    @Test
    fun danmakuCyclesOnlyWhenAskedAndNeverShowsWhenDisabled() {
        // Each triple is cycle, enable and expected count. With cycling, a appears at 0, 1000 and
        // 2000 ms, capped to 2 by minOf; without cycling it appears once; disabled, never.
        for ((cycle, enable, count) in listOf(Triple(true, true, 2), Triple(false, true, 1), Triple(true, false, 0))) {
            val shown = danmakus(open("danmakuEnable" to enable, "isDanmakuCycle" to cycle))
            host.call("setDanmakus", listOf("a"))
            host.idle(2000)
            assertEquals(count, minOf(shown.size, 2))
        }
    }

    @Test
    fun speedStartsFromAListedOptionAndSwitchesToListedSpeedsFromDartOrTheControl() {
        val player = open("speed" to 1.25, "speedEnable" to true)
        assertEquals(1.25f, host.call("getSpeed"))
        assertEquals(true, host.call("switchSpeed", 1.5))
        label(player, "1.5X").performClick()
        // Item 5 is 2.0, and only this pick from the control sends onSpeedChanged; speed switches
        // from Dart send none.
        pick(5)
        assertEquals(listOf("onSpeedChanged" to 2.0), host.events.filter { it.first == "onSpeedChanged" })
        host.call("fullScreen")
        host.call("switchSpeed", 0.5)
        assertEquals(0.5f, host.call("getSpeed"))
        // After fullScreen the switch reaches the full-screen copy, so the inline player keeps
        // 2.0.
        assertEquals(2.0f, player.speed)
        open("speed" to 1.1)
        // 1.1 is not a listed speed, so the view opens at 1.0.
        assertEquals(1.0f, host.call("getSpeed"))
        assertEquals(false, host.call("switchSpeed", 1.1))
        // The Int 1 is refused as well, although 1.0 is listed.
        assertEquals(false, host.call("switchSpeed", 1))
    }

    @Test
    fun muteOptionControlAndMethodSetTheVolume() {
        val player = open("mute" to true)
        assertEquals(0f, shadowOf(mediaPlayer()).leftVolume)
        label(player, "静音").performClick()
        // Clicking the muted label unmutes, giving full volume, and is the only action here that
        // sends onMuteChanged.
        assertEquals(1f, shadowOf(mediaPlayer()).leftVolume)
        host.call("mute")
        assertEquals(0f, shadowOf(mediaPlayer()).leftVolume)
        assertEquals(listOf("onMuteChanged" to false), host.events.filter { it.first == "onMuteChanged" })
    }

    @Test
    fun setTitleRefusesAnEmptyTitle() {
        open("title" to "A")
        assertEquals(true, host.call("setTitle", "B"))
        assertEquals(false, host.call("setTitle", ""))
        // The refused empty title leaves B in place.
        assertEquals("B", host.call("getTitle"))
    }

    @Test
    fun urlsSwitchFromDartAndResolutionsFromThePlayer() {
        val player = open()
        host.call("switchUrl", url2)
        assertPlays(url2)
        host.call("switchResolutionUrls", listOf(resolution(url, "SD"), resolution(url2, "HD", true)))
        host.call("seek", 30)
        label(player, "HD").performClick()
        // Item 0 is SD, which plays url from the 30 seconds just sought to.
        pick(0)
        assertPlays(url)
        assertEquals(30, host.call("getProgress"))
    }

    @Test
    fun getSizeGivesTheVideoSize() {
        open()
        // Sets the shadow's private size fields by reflection; getSize replies with width and
        // height joined by a comma.
        listOf("videoWidth" to 640, "videoHeight" to 360).forEach { ReflectionHelpers.setField(shadowOf(mediaPlayer()), it.first, it.second) }
        assertEquals("640,360", host.call("getSize"))
    }

    @Test
    fun liveTypeHidesProgressAndRefusesSeekingAndBadTypesFallBack() {
        val player = open()
        assertEquals(true, host.call("switchPlayerType", 1))
        assertEquals(View.GONE, player.progressBar.visibility)
        host.call("seek", 50)
        // Type 1 is LIVE, so the seek to 50 is ignored and progress stays 0.
        assertEquals(0, host.call("getProgress"))
        // The unknown type 9 falls back to VIDEO, which shows the progress bar again.
        assertEquals(true, host.call("switchPlayerType", 9))
        assertEquals(View.VISIBLE, player.progressBar.visibility)
        // A String type is refused even though it spells a valid number.
        assertEquals(false, host.call("switchPlayerType", "1"))
    }

    @Test
    fun tapTogglesTheControlsAndDoubleTapThePlayback() {
        open()
        host.events.clear()
        listOf("tap", "tap", "doubleTap", "doubleTap").forEach { host.call(it) }
        // The first tap hides the controls and the second shows them; the two double taps pause
        // and then resume playback.
        assertEquals(listOf("controlViewAppeared" to false, "controlViewAppeared" to true, "pause" to null, "playing" to null), host.events)
    }

    @Test
    fun bufferingTheEndAndErrorsReachDart() {
        // A 500 ms underrun at 1 second sends buffered, idling past the 100-second duration sends
        // playDidEnd, and the IOException set on url2 makes the second open send error.
        media.scheduleBufferUnderrunAtOffset(1000, 500)
        ShadowMediaPlayer.addException(DataSource.toDataSource(url2), IOException())
        open()
        host.idle(101_000)
        open("url" to url2)
        assertEquals(listOf("playing", "buffered", "playDidEnd", "error"), host.eventNames())
    }

    @Test
    fun releaseFreesTheMediaPlayer() {
        open()
        assertEquals(true, host.call("release"))
        assertNull(GSYVideoManager.instance().mediaPlayer)
    }

    @Test
    fun draggingShowsTheKeyFrameAtOrBeforeIt() {
        // The Int 50 is accepted as a time, as the Double 10.0 is.
        val player = open("keyFrames" to listOf(listOf(10.0, "intro"), listOf(50, "climax")))
        player.onProgressChanged(player.progressBar, 60, true)
        // Progress 60 of 100 seconds is 60 seconds, so the frame at 50 is shown.
        assertTrue("climax" in texts(player))
        player.onProgressChanged(player.progressBar, 5, true)
        // 5 seconds comes before every key frame, so the label is hidden.
        assertFalse(texts(player).any { it == "intro" || it == "climax" })
    }

    @Test
    fun primaryColorTintsAndBlurDrawsThroughTheCustomGlRenderer() {
        val player = open("primaryColor" to "#00FF00", "blurEnable" to true)
        assertEquals(Color.GREEN, player.progressBar.progressTintList!!.defaultColor)
        val glView = shown(player).filterIsInstance<GSYVideoGLView>().single()
        assertEquals(GSYVideoGLView.MODE_RENDER_SIZE, glView.mode)
        // The renderer and its effect are private, so reflection reads them to confirm that blur
        // goes through GSYVideoGLViewCustomRender with CustomGaussianBlurEffect.
        val renderer = ReflectionHelpers.getField<Any>(glView, "mRenderer") as GSYVideoGLViewCustomRender
        assertTrue(ReflectionHelpers.getField<Any>(renderer, "effect") is CustomGaussianBlurEffect)
    }
}
