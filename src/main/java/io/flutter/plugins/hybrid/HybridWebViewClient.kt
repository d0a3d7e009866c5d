/*
 * Builds the WebViewClient for a hybrid web view and reports page start, page finish and resource
 * errors to Dart over the view's MethodChannel. With a navigation delegate, every navigation is
 * sent to Dart as navigationRequest; main-frame ones are stopped and load only if Dart replies
 * true, while sub-frame ones load normally. After each finished page, optional CSS font rules are
 * injected.
 */
package io.flutter.plugins.hybrid

import android.graphics.Bitmap
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import io.flutter.plugin.common.MethodChannel

/** 把网页的加载过程告诉 Dart; 有导航代理时, 先问 Dart 再加载 */
class HybridWebViewClient(
    private val methodChannel: MethodChannel,
    private val injectTitleFontFamily: Boolean,
    private val injectFontFamily: Boolean
) {
    fun createWebViewClient(hasNavigationDelegate: Boolean): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            hasNavigationDelegate && askDart(view, request.url.toString(), request.isForMainFrame)

        // This older callback gives no frame information, so the navigation is treated as a
        // main-frame one.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            hasNavigationDelegate && askDart(view, url, true)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            methodChannel.invokeMethod("onPageStarted", mapOf("url" to url))
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Runs before onPageFinished is sent to Dart, on every finished page, including
            // reloads.
            injectFonts(view)
            methodChannel.invokeMethod("onPageFinished", mapOf("url" to url))
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            methodChannel.invokeMethod("onWebResourceError", mapOf(
                "errorCode" to error.errorCode,
                "description" to error.description.toString(),
                "failingUrl" to request.url.toString()
            ))
        }
    }

    // 主框架的导航等 Dart 回答 true 才加载; 子框架照常加载
    private fun askDart(view: WebView, url: String, isForMainFrame: Boolean): Boolean {
        methodChannel.invokeMethod("navigationRequest", mapOf("url" to url, "isForMainFrame" to isForMainFrame), object : MethodChannel.Result {
            override fun success(result: Any?) {
                // Dart answers later, so an approved URL is loaded by hand; an error,
                // notImplemented or any reply other than true leaves the navigation cancelled.
                if (result == true && isForMainFrame) view.loadUrl(url)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

            override fun notImplemented() {}
        })
        // Returning true cancels the WebView's own main-frame load until Dart answers; false lets
        // sub-frames load at once.
        return isForMainFrame
    }

    // 注入字体: 正文和标题各自的字体
    private fun injectFonts(view: WebView) {
        var css = ""
        if (injectFontFamily) css += "body{font-family:$FONT_FAMILY !important}"
        if (injectTitleFontFamily) css += "h1,h2,h3,h4,h5,h6{font-family:$TITLE_FONT_FAMILY !important}"
        // Both flags off means nothing is injected.
        if (css.isEmpty()) return
        // The CSS sits inside a single-quoted JavaScript string, so it must not contain a single
        // quote. With both flags set it is body{font-family:sans-serif
        // !important}h1,h2,h3,h4,h5,h6{font-family:serif !important}.
        view.evaluateJavascript("(function(){var s=document.createElement('style');s.innerHTML='$css';document.head.appendChild(s);})()", null)
    }

    companion object {
        const val FONT_FAMILY = "sans-serif"
        const val TITLE_FONT_FAMILY = "serif"
    }
}
