/*
 * Connects one named JavaScript object to Dart. Page scripts call postMessage, which may run off
 * the platform thread, so each message is posted through the handler before the MethodChannel is
 * used.
 */
package io.flutter.plugins.hybrid

import android.os.Handler
import android.webkit.JavascriptInterface
import io.flutter.plugin.common.MethodChannel

/** 网页里的 <channelName>.postMessage(message) 在平台线程上发给 Dart */
class HybridJavaScriptChannel(
    private val methodChannel: MethodChannel,
    private val javaScriptChannelName: String,
    private val platformThreadHandler: Handler
) {
    @JavascriptInterface
    fun postMessage(message: String) {
        platformThreadHandler.post {
            // The map names the channel, so several JavaScript channels can share one
            // MethodChannel and Dart can tell them apart.
            methodChannel.invokeMethod("javascriptChannelMessage", mapOf("channel" to javaScriptChannelName, "message" to message))
        }
    }
}
