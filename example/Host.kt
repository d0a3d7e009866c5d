/*
 * Acts as the Flutter engine in tests. The constructor attaches the plugin to the engine and then
 * to the activity, so views can only be opened afterwards. open builds a view through the registry
 * the plugin filled and stores its channel name, which call reads, so calling before open throws.
 * One messenger serves both directions: calls from the plugin are recorded, passed to onEvent and
 * answered with answer, while call sends a method as Dart would and idles the main looper so
 * posted work finishes before the reply is read.
 */
package com.example.fz_video_player_plugin.example

import android.app.Activity
import android.os.Looper
import com.example.fz_video_player_plugin.FzVideoPlayerPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Flutter's part: attaches the plugin, opens its views, calls them as Dart and hears their events. */
class Host(val activity: Activity, private val onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    val events = mutableListOf<Pair<String, Any?>>()
    // Sent as the success reply to every call the plugin makes, so a test can set it to answer a
    // request such as navigationRequest; null until set.
    var answer: Any? = null
    val messenger = BinaryMessenger { _, call, reply ->
        events += call.method to call.arguments
        onEvent(call.method, call.arguments)
        reply?.success(answer)
    }
    private val registry = PlatformViewRegistry()
    val activityBinding = ActivityPluginBinding(activity)
    lateinit var view: PlatformView
    private lateinit var channel: String

    init {
        val plugin = FzVideoPlayerPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry))
        plugin.onAttachedToActivity(activityBinding)
    }

    fun open(viewType: String, id: Int, args: Any?): PlatformView {
        view = registry.createView(viewType, activity, id, args)
        // For video views this is the name FzVideoPlayerPlugin gives the view's MethodChannel:
        // view id 3 gives fz_video_player_plugin/video_3, while a web view with id 3 uses
        // plugins.flutter.io/webview_3.
        channel = if (viewType == FzVideoPlayerPlugin.WEB_VIEW_TYPE) "plugins.flutter.io/webview_$id" else "${viewType}_$id"
        activity.setContentView(view.getView())
        idle()
        return view
    }

    /** Dart calls a method on the view's channel; this returns the reply. */
    fun call(method: String, arguments: Any? = null): Any? {
        // Left as this text when no result callback has run by the time the looper is idled.
        var reply: Any? = "(no reply)"
        messenger.invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error: $errorMessage"
            }

            override fun notImplemented() {
                reply = "not implemented"
            }
        })
        idle()
        return reply
    }

    // Runs main-looper tasks due within millis of fake time and moves the clock on; 0 runs only
    // what is already due.
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun eventNames() = events.map { it.first }
}
