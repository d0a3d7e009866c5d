/*
 * Hosts an X5 WebView as a Flutter platform view and drives it from Dart over a MethodChannel of
 * its own. The init block reads the creation params, builds the navigation client, applies
 * settings, registers JavaScript channels, configures the view and loads any initial URL. After
 * that, onMethodCall sends each Dart call to a helper that acts on the WebView and answers through
 * its Result. HybridChromeClient shares state with the outer class: it stores file-chooser
 * callbacks that onActivityResult later completes, and it sets isFullScreen, which exitFullScreen
 * reads. Long-pressing an image offers to save it: the bytes are downloaded or base64-decoded,
 * then written into DCIM.
 */
package io.flutter.plugins.hybrid

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView
import io.flutter.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The constructor takes four things. The id names the channel. The params hold a settings map plus
 * optional javascriptChannelNames and initialUrl. The Activity is used for dialogs, orientation,
 * activity results and permissions. The messenger carries the channel.
 */
class HybridWebView(
        private val id: Int,
        private val params: Map<String, Any>,
        private val mActivity: Activity,
        private val messenger: BinaryMessenger
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * Set to true by onShowCustomView and back to false by onHideCustomView; exitFullScreen reads
     * it to decide whether there is anything to leave.
     */
    private var isFullScreen = false
    private val webView: CustomWebView = CustomWebView(mActivity)
    /**
     * Kept as a field so that exitFullScreen calls onHideCustomView on the same instance that
     * holds the shown video view and its callback.
     */
    private val webChromeClient: HybridChromeClient = HybridChromeClient()
    /**
     * Assigned in init before anything that passes it on (the navigation client and the JavaScript
     * channels) is created.
     */
    private val methodChannel: MethodChannel
    /**
     * Built in init before applySettings runs, because the hasNavigationDelegate setting asks it
     * for a client.
     */
    private val flutterWebViewClient: HybridWebViewClient
    /**
     * Key in the creation params whose value is the list of JavaScript channel names registered at
     * startup.
     */
    private val JS_CHANNEL_NAMES_FIELD = "javascriptChannelNames"
    /**
     * Assigned in init before any JavaScript channel is registered; registerJavaScriptChannelNames
     * would throw if it ran earlier.
     */
    private lateinit var platformThreadHandler: Handler
    /**
     * Holds System.currentTimeMillis() from the most recent onHideCustomView call, and 0 until the
     * first one.
     */
    var customViewHideTime:Long = 0
    /**
     * Called once, near the end of init. It enables storage, geolocation and cookies, blocks
     * cross-origin access from file URLs, and never allows mixed content. It then wires the
     * scroll, download and long-press listeners and sets the video options.
     */
    private fun customSetting() {
        webView.isHorizontalScrollBarEnabled = false //水平不显示
        webView.isVerticalScrollBarEnabled = false //垂直不显示
        webView.settings.allowFileAccess = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.allowContentAccess = true
        webView.settings.setAllowFileAccessFromFileURLs(false)
        webView.settings.setAllowUniversalAccessFromFileURLs(false)
        webView.settings.setGeolocationEnabled(true)
        webView.settings.textZoom = 100 //字体设为正常大小
        webView.settings.databaseEnabled = true
        webView.settings.useWideViewPort = true
        // The cookie sync manager is created before the CookieManager is used.
        CookieSyncManager.createInstance(webView.context) //这里需要设置cookie
        CookieManager.getInstance().setAcceptCookie(true)
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.loadWithOverviewMode = true
        // The mixed-content mode uses the platform WebSettings constant, so it is only applied on
        // Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        webView.webChromeClient = webChromeClient

        //当前位置
        webView.setOnScrollChangedListener(object : CustomWebView.OnScrollChangedListener {
            // Sends every scroll to Dart. The height is contentHeight multiplied by the display
            // density: a content height of 1000 at density 3 is sent as 3000.0. The width is the
            // view width as it stands. isDecelerating and isDragging are always false.
            override fun onScrollChange(view: View?, l: Int, t: Int, oldX: Int, oldY: Int) {

                methodChannel.invokeMethod("onWebDidScroll", mapOf("x" to l, "y" to t, "width" to webView.width, "height" to webView.contentHeight * webView.getResources().getDisplayMetrics().density, "isDecelerating" to false, "isDragging" to false));
            }
        })

        //下载
        webView.setDownloadListener(AttachedFileListener(mActivity))
        // 长按监听
        webView.setOnLongClickListener { // 弹出窗口
            // The hit test describes what lies under the last touch. Only a plain image, or an
            // image inside a link, gets the save dialog.
            val result = webView.hitTestResult
            if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                val builder = AlertDialog.Builder(mActivity)
                        .setItems(arrayOf("保存到相册")) { dialog, _ ->
                            val imgUrl = result.extra!!
                            saveImage(imgUrl) // 保存图片
                            dialog.dismiss()
                        }
                builder.show()
            }
            // Returning false leaves the long press unconsumed, so the WebView's own handling
            // still runs.
            false
        }
        configPlaySetting()
    }
    // 打开文件选择器
    private var uploadFile: ValueCallback<Uri>? = null
    /**
     * These are the pending chooser callbacks. uploadFile serves the single-Uri openFileChooser
     * variants and uploadFiles serves onShowFileChooser. Each is set to null as soon as it has
     * been answered once.
     */
    private var uploadFiles: ValueCallback<Array<Uri>>? = null
    /**
     * Opens a system chooser that accepts any openable content type.
     */
    private fun openFileChooseProcess() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        // The request code 1303 must match the branch in onActivityResult, or the stored callbacks
        // are never completed.
        mActivity.startActivityForResult(Intent.createChooser(intent, "picker"), 1303)
    }

    /**
     * The host Activity must forward its results here, because this class registers for nothing on
     * its own.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result that is not OK answers both pending callbacks with null, whatever the request
        // code, so the page's chooser is released.
        if (Activity.RESULT_OK != resultCode) {
            if (null != uploadFile) {
                uploadFile!!.onReceiveValue(null)
                uploadFile = null
            }
            if (null != uploadFiles) {
                uploadFiles!!.onReceiveValue(null)
                uploadFiles = null
            }
            return
        }
        // Only request code 1303 delivers a file. With any other code the callbacks stay pending
        // until the next result arrives.
        when (requestCode) {
            1303 -> {
                if (null != uploadFile) {
                    uploadFile!!.onReceiveValue(data?.data)
                    uploadFile = null
                }
                if (null != uploadFiles) {
                    // The single chosen Uri is wrapped in a one-element array. If the data intent
                    // carries no Uri, null is passed instead.
                    uploadFiles!!.onReceiveValue(data?.data?.let { arrayOf(it) })
                    uploadFiles = null
                }
            }
        }
    }

    /**
     * Handles geolocation prompts, fullscreen video and file choosing. It writes the outer class's
     * uploadFile, uploadFiles, isFullScreen and customViewHideTime.
     */
    inner class HybridChromeClient : WebChromeClient() {
        private var callback: IX5WebChromeClient.CustomViewCallback? = null
        private var myVideoView: View? = null
        /**
         * The dialog cannot be cancelled, so one of the two buttons always answers the callback.
         * Both buttons pass false for retain, so the user is asked again on the next request.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissionsCallback) {
            // 由用户决定；super会直接允许并记住，故不调用
            AlertDialog.Builder(mActivity).setMessage("$origin 请求获取您的位置").setCancelable(false)
                    .setPositiveButton("允许") { _, _ ->
                        callback.invoke(origin, true, false) //注意个函数，第二个参数就是是否同意定位权限，第三个是否希望内核记住
                    }
                    .setNegativeButton("拒绝") { _, _ -> callback.invoke(origin, false, false) }.show()
        }

        /**
         * SENSOR lets the video follow the device's rotation; onHideCustomView later locks the
         * screen to portrait.
         */
        private fun fullScreen() {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        }

        /**
         * Lays the engine's fullscreen view over the Activity's content root. It keeps both the
         * view and the callback so that onHideCustomView can undo each of them.
         */
        override fun onShowCustomView(view: View, customViewCallback: IX5WebChromeClient.CustomViewCallback) {
            val content = mActivity.findViewById<View>(android.R.id.content) as ViewGroup
            content.addView(view)
            myVideoView = view
            callback = customViewCallback
            isFullScreen = true
            fullScreen()
        }

        /**
         * Because of the null checks, a repeated call only updates the time, the flag and the
         * orientation. The orientation becomes portrait whatever it was before fullscreen.
         */
        override fun onHideCustomView() {
            customViewHideTime = System.currentTimeMillis()
            if (callback != null) {
                callback!!.onCustomViewHidden()
                callback = null
            }
            if (myVideoView != null) {
                val content = mActivity.findViewById<View>(android.R.id.content) as ViewGroup
                content.removeView(myVideoView)
                myVideoView = null
            }
            isFullScreen = false
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        /**
         * All three single-Uri entry points only store the callback and open the chooser.
         * acceptType and capture are ignored.
         */
        fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?) {
            Log.i("test", "openFileChooser")
            uploadFile = uploadMsg
            openFileChooseProcess()
        }

        fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
            Log.i("test", "openFileChooser 2")
            uploadFile = uploadMsg
            openFileChooseProcess()
        }

        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
            Log.i("test", "openFileChooser 3")
            uploadFile = uploadMsg
            openFileChooseProcess()
        }

        /**
         * Returning true tells the engine the callback will be answered later, in
         * onActivityResult. fileChooserParams are not read, so accept types do not narrow the
         * chooser.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            Log.i("test", "openFileChooser 4:" + filePathCallback.toString())
            uploadFiles = filePathCallback
            openFileChooseProcess()
            return true
        }

        /**
         * A newly created 1x1 ARGB_8888 bitmap serves as the poster shown before a video plays.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Sends the video options through the extension's misc-method call.
     */
    private fun configPlaySetting() {
        // 配置 X5 内核的视频播放参数
        val videoParams = Bundle()
        videoParams.putBoolean("standardFullScreen", false)
        videoParams.putBoolean("supportLiteWnd", false)
        // When getX5WebViewExtension returns null, nothing is sent.
        if (webView.getX5WebViewExtension() != null) {
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", videoParams)
        }
    }

    /**
     * Settings are applied one key at a time, in the map's iteration order. Known keys with no
     * branch body are accepted and skipped; some of them are read directly in init. Any other key
     * throws IllegalArgumentException, and the keys after it are not applied.
     */
    private fun applySettings(settings: Map<String, Any>) {
        for (key in settings.keys) {
            when (key) {
                "jsMode" -> {
                    val mode = settings[key] as Int?
                    updateJsMode(mode)
                }
                "hasNavigationDelegate" -> {
                    val hasNavigationDelegate = settings[key] as Boolean
                    // A new client is built and installed each time this key arrives, using the
                    // current flag.
                    val client = flutterWebViewClient.createWebViewClient(hasNavigationDelegate)
                    webView.webViewClient = client
                }
                "debuggingEnabled" -> {
                    val debuggingEnabled = settings[key] as Boolean
                    WebView.setWebContentsDebuggingEnabled(debuggingEnabled)
                }
                "gestureNavigationEnabled" -> {
                }
                "userAgent" -> {
                    val userAgent = settings[key] as String?
                    updateUserAgent(userAgent)
                }
                "injectFontFamily" -> {
                }
                "injectTitleFontFamily" -> {
                }
                "backgroundColor" -> {
                }
                "avoidSelectCrash" -> {
                }
                "disableInputProxy" -> {
                }
                else -> throw IllegalArgumentException("Unknown WebView setting: $key")
            }
        }
    }

    /**
     * Only 0 (JavaScript off) and 1 (JavaScript on) are accepted; null or any other number throws.
     */
    private fun updateJsMode(mode: Int?) {
        when (mode) {
            0 -> webView.settings.javaScriptEnabled = false
            1 -> webView.settings.javaScriptEnabled = true
            else -> throw IllegalArgumentException("Trying to set unknown JavaScript mode: $mode")
        }
    }

    private fun updateUserAgent(userAgent: String?) {
        webView.settings.userAgentString = userAgent
    }

    override fun getView(): View {
        return webView
    }

    /**
     * The handler is detached first, so a late Dart call cannot reach the destroyed WebView.
     */
    override fun dispose() {
        methodChannel.setMethodCallHandler(null)
        webView.destroy()
    }

    /**
     * Dispatches by method name. Names not listed here get notImplemented. Every helper answers
     * once, and evaluateJavascript answers later from its callback.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "updateSettings" -> updateSettings(methodCall, result)
            "loadUrl" -> loadUrl(methodCall, result)
            "canGoBack" -> canGoBack(result)
            "canGoForward" -> canGoForward(result)
            "goBack" -> goBack(result)
            "goForward" -> goForward(result)
            "reload" -> reload(result)
            "currentUrl" -> currentUrl(result)
            "evaluateJavascript" -> evaluateJavaScript(methodCall, result)
            "addJavascriptChannels" -> addJavaScriptChannels(methodCall, result)
            "removeJavascriptChannels" -> removeJavaScriptChannels(methodCall, result)
            "clearCache" -> clearCache(result)
            "getTitle" -> getTitle(result)
            "exitFullScreen" -> exitFullScreen(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Answers false after hiding a shown fullscreen view, and true when none was shown.
     */
    private fun exitFullScreen(result: MethodChannel.Result) {
        if (isFullScreen) {
            webChromeClient.onHideCustomView()
            result.success(false)
        } else {
            result.success(true)
        }
    }

    /**
     * The rules are the same as at creation: an unknown key throws out of this method before
     * success is sent.
     */
    private fun updateSettings(methodCall: MethodCall, result: MethodChannel.Result) {
        applySettings(methodCall.arguments as Map<String, Any>)
        result.success(null)
    }

    private fun canGoBack(result: MethodChannel.Result) {
        result.success(webView.canGoBack())
    }

    private fun canGoForward(result: MethodChannel.Result) {
        result.success(webView.canGoForward())
    }

    /**
     * Answers success whether or not there was a page to go back to; goForward follows the same
     * pattern.
     */
    private fun goBack(result: MethodChannel.Result) {
        if (webView.canGoBack()) {
            webView.goBack()
        }
        result.success(null)
    }

    private fun goForward(result: MethodChannel.Result) {
        if (webView.canGoForward()) {
            webView.goForward()
        }
        result.success(null)
    }

    private fun reload(result: MethodChannel.Result) {
        webView.reload()
        result.success(null)
    }

    private fun currentUrl(result: MethodChannel.Result) {
        result.success(webView.url)
    }

    /**
     * The answer is sent asynchronously with whatever string the engine passes to the evaluation
     * callback.
     */
    private fun evaluateJavaScript(methodCall: MethodCall, result: MethodChannel.Result) {
        val jsString = methodCall.arguments as String
        webView.evaluateJavascript(jsString) { value -> result.success(value) }
    }

    private fun addJavaScriptChannels(methodCall: MethodCall, result: MethodChannel.Result) {
        val channelNames = methodCall.arguments as List<String>
        registerJavaScriptChannelNames(channelNames)
        result.success(null)
    }

    private fun removeJavaScriptChannels(methodCall: MethodCall, result: MethodChannel.Result) {
        val channelNames = methodCall.arguments as List<String>
        for (channelName in channelNames) {
            webView.removeJavascriptInterface(channelName)
        }
        result.success(null)
    }

    /**
     * Clears the WebView cache, including disk files, and then deletes all web storage data
     * through WebStorage.
     */
    private fun clearCache(result: MethodChannel.Result) {
        webView.clearCache(true)
        WebStorage.getInstance().deleteAllData()
        result.success(null)
    }

    private fun getTitle(result: MethodChannel.Result) {
        result.success(webView.title)
    }

    /**
     * Each name gets its own HybridJavaScriptChannel, built with the shared methodChannel and the
     * main-thread handler and exposed to the page under that name.
     */
    private fun registerJavaScriptChannelNames(channelNames: List<String>) {
        for (channelName in channelNames) {
            webView.addJavascriptInterface(HybridJavaScriptChannel(methodChannel, channelName, platformThreadHandler), channelName)
        }
    }

    /**
     * Expects a map with url and optional headers. When headers are missing, an empty map is sent.
     */
    private fun loadUrl(methodCall: MethodCall, result: MethodChannel.Result) {
        val request = methodCall.arguments as Map<String, Any?>
        val url = request["url"] as String?
        val headers = request["headers"] as Map<String, String>?
        webView.loadUrl(url, headers ?: emptyMap())
        result.success(null)
    }

    /**
     * Grants every requested resource without asking, on Lollipop and later. On older versions the
     * request is left unanswered.
     */
    fun onPermissionRequest(request: PermissionRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            request.grant(request.resources)
        }
    }

    /**
     * The order here matters: channel, then navigation client, then settings, then main-thread
     * handler, then JavaScript channels, then view setup, and the initial load comes last.
     */
    init {
        webView.settings.domStorageEnabled = true
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        // For example, id 3 gives plugins.flutter.io/webview_3, a name the Dart side must use as
        // well.
        val channelName = "plugins.flutter.io/webview_$id"
        methodChannel = MethodChannel(messenger, channelName)
        methodChannel.setMethodCallHandler(this)
        //background
        var injectTitleFontFamily = false
        var injectFontFamily = false
        // The font and background keys are read here because applySettings accepts them but does
        // nothing with them.
        if (params["settings"] is Map<*, *>) {
            val settings: Map<*, *> = params["settings"] as Map<*, *>
            if (settings.containsKey("injectTitleFontFamily")) {
                injectTitleFontFamily = settings["injectTitleFontFamily"] as Boolean
            }
            if (settings.containsKey("injectFontFamily")) {
                injectFontFamily = settings["injectFontFamily"] as Boolean
            }
            if (settings.containsKey("backgroundColor")) {
                val backgroundColor = settings["backgroundColor"] as String?
                if (backgroundColor != null) {
                    try {
                        // The value comes without the leading '#', for example FF0000, or eight
                        // digits in AARRGGBB form. If parsing fails, the default background stays.
                        webView.setBackgroundColor(Color.parseColor("#" + backgroundColor))
                    } catch (ignore: Exception) {
                        // something strange is passed instead of the hexadecimal color representation
                    }
                }
            }
        }
        flutterWebViewClient = HybridWebViewClient(methodChannel, injectTitleFontFamily, injectFontFamily)
        // The params must hold a settings map at this point, and the cast throws if they do not.
        applySettings(params["settings"] as Map<String, Any>)
        // The handler is bound to the main looper, so JavaScript channels can post their work to
        // the UI thread.
        platformThreadHandler = Handler(mActivity.getMainLooper())
        if (params.containsKey(JS_CHANNEL_NAMES_FIELD)) {
            val names = params[JS_CHANNEL_NAMES_FIELD] as List<String>
            registerJavaScriptChannelNames(names)
        }
        customSetting()
        // A URL ending in pdf turns on zoom with built-in controls; every other URL has zoom
        // turned off.
        if (params.containsKey("initialUrl")) {
            val url = params["initialUrl"] as String?
            if (url != null && url.endsWith("pdf")) {
                // pdf support
                webView.settings.setSupportZoom(true)
                webView.settings.builtInZoomControls = true
            } else {
                webView.settings.setSupportZoom(false)
            }
            // The URL read above is loaded without headers.
            webView.loadUrl(url)
        }
    }

    /**
     * Without write permission, this method only shows a toast and requests the permission; the
     * user must long-press again after granting it.
     */
    private fun saveImage(data: String) {
        val checkSelfPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            mActivity.runOnUiThread {
                Toast.makeText(mActivity, "请先授予应用存储权限", Toast.LENGTH_SHORT).show()
            }
            // 10002 is the request code for the permission prompt; no result handling for it
            // appears in this class.
            ActivityCompat.requestPermissions(mActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 10002)
            return
        }
        // Addresses starting with http are fetched on a new background thread. Anything else is
        // treated as a data URI, for example data:image/png;base64,<payload>.
        if (data.startsWith("http")) {
            Thread { url2bitmap(data) }.start()
        } else {
            try {
                // parts[1] is the text after the first comma. A string with no comma throws here
                // and ends in the failure toast.
                val parts = data.split(",")
                val bitmapArray = Base64.decode(parts[1], Base64.DEFAULT)
                bytes2Image(bitmapArray)
            } catch (e: java.lang.Exception) {
                mActivity.runOnUiThread {
                    Toast.makeText(mActivity, "保存失败", Toast.LENGTH_SHORT).show()
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on a background thread. The whole response is read into memory before saving, and any
     * failure, including one from bytes2Image, shows a failure toast on the UI thread.
     */
    private fun url2bitmap(url: String) {
        try {
            val imageUrl = URL(url)
            val conn = imageUrl.openConnection()
            conn.connect()
            val inputStream = conn.getInputStream()
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            var len = 0
            // The loop copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while (inputStream.read(buf).also { len = it } != -1) {
                byteArrayOutputStream.write(buf, 0, len)
            }
            val bitmapArray = byteArrayOutputStream.toByteArray()
            bytes2Image(bitmapArray)
            byteArrayOutputStream.close()
            inputStream.close()
        } catch (e: java.lang.Exception) {
            mActivity.runOnUiThread {
                Toast.makeText(mActivity, "保存失败", Toast.LENGTH_SHORT).show()
            }
            e.printStackTrace()
        }
    }

    /**
     * A first pass decodes only the bounds, which gives the MIME type without allocating any
     * pixels.
     */
    private fun bytes2Image(imageBytes: ByteArray) {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, opts)
        // GIF bytes are written unchanged so the animation is kept. The file name is the quoted
        // prefix plus the local time down to the second.
        if (opts.outMimeType == "image/gif") {
            val time = SimpleDateFormat("'SXS_'yyyyMMddHHmmss", Locale.getDefault()).format(Date())
            val imgName = "$time.gif"
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), imgName)
            FileOutputStream(file).use { fos -> fos.write(imageBytes) }
            saveFileToGallery(file)
        } else {
            // Every other format is fully decoded and re-encoded as a JPEG. If decoding returns
            // null, nothing is saved and no toast is shown.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (bitmap != null) save2Album(bitmap)
        }
    }

    /**
     * 保存文件，其次把文件插入到系统图库
     *
     * @param file 图片
     * @return path
     */
    private fun saveFileToGallery(file: File): String {
        // Asks the media scanner to index the file so it appears in gallery apps, then returns the
        // file URI string. The broadcast and the toast run on the UI thread because the caller may
        // be a background thread.
        return try {
            val uri = Uri.fromFile(file)
            mActivity.runOnUiThread {
                mActivity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                Toast.makeText(mActivity, "保存成功", Toast.LENGTH_SHORT).show()
            }
            uri.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            mActivity.runOnUiThread { Toast.makeText(mActivity, "保存失败", Toast.LENGTH_SHORT).show() }
            ""
        }
    }

    /**
     * Writes the bitmap into DCIM as a JPEG at quality 100, named the same way as the GIFs, then
     * starts a media scan.
     */
    private fun save2Album(bitmap: Bitmap?) {
        val time = SimpleDateFormat("'SXS_'yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        val imgName = "$time.jpg"
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), imgName)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            // Any exception from opening or compressing skips the scan and shows a failure toast.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            mActivity.runOnUiThread {
                mActivity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                Toast.makeText(mActivity, "保存成功", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            mActivity.runOnUiThread { Toast.makeText(mActivity, "保存失败", Toast.LENGTH_SHORT).show() }
            e.printStackTrace()
        } finally {
            // The close in finally runs even when opening the file failed; any exception it throws
            // is ignored.
            try {
                fos!!.close()
            } catch (e: Exception) {
            }
        }
    }
}
