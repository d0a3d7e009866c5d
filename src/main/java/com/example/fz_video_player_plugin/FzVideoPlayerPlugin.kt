/*
 * Registers two platform view factories: one builds FzVideoView on a MethodChannel named after the
 * view type and id, the other builds HybridWebView. Both read activity only when a view is
 * created, so onAttachedToActivity must have run before the first view opens or the lateinit read
 * throws. Activity results reach only the most recently created web view.
 */
package com.example.fz_video_player_plugin

import android.app.Activity
import android.content.Context
import com.example.fz_video_player_plugin.view.FzVideoView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugins.hybrid.HybridWebView

/** 注册视频播放器和网页两种原生视图 */
class FzVideoPlayerPlugin : FlutterPlugin, ActivityAware {
    private lateinit var activity: Activity

    // 文件选择的结果交给最近打开的网页
    private var webView: HybridWebView? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        binding.platformViewRegistry.registerViewFactory(VIDEO_VIEW_TYPE, factory { viewId, args ->
            FzVideoView(viewId, args, MethodChannel(messenger, "${VIDEO_VIEW_TYPE}_$viewId"), activity)
        })
        binding.platformViewRegistry.registerViewFactory(WEB_VIEW_TYPE, factory { viewId, args ->
            HybridWebView(viewId, args as Map<String, Any>, activity, messenger).also { webView = it }
        })
    }

    /**
     * Adapts a lambda to PlatformViewFactory; the context the engine passes is dropped because the
     * lambdas use the activity. Creation params are decoded by StandardMessageCodec, so they
     * arrive as maps, lists and primitives.
     */
    private fun factory(create: (Int, Any?) -> PlatformView) = object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
        override fun create(context: Context?, viewId: Int, args: Any?) = create(viewId, args)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener { requestCode, resultCode, data ->
            webView?.onActivityResult(requestCode, resultCode, data)
            // Returning false marks the result as not consumed, so other listeners on the activity
            // binding still receive it.
            false
        }
    }

    companion object {
        const val VIDEO_VIEW_TYPE = "fz_video_player_plugin/video"
        const val WEB_VIEW_TYPE = "plugins.flutter.io/webview"
    }
}
