/*
 * Tests, under Robolectric, the web view that FzVideoPlayerPlugin's factory builds for
 * WEB_VIEW_TYPE. Each test drives it through method calls on Host and through the ShadowWebView of
 * the system WebView that the com.tencent.smtt WebView wraps. open must run first, since it fills
 * the lateinit web, system and page fields. setUp builds a fresh activity for each test, so the
 * started activities, dialogs and toasts that a test checks come from that test alone.
 */
package io.flutter.plugins.hybrid

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.ValueCallback
import com.example.fz_video_player_plugin.FzVideoPlayerPlugin
import com.example.fz_video_player_plugin.example.Host
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class HybridWebViewTest {
    private val url = "https://page.example/a"
    private lateinit var host: Host
    private lateinit var web: WebView
    private lateinit var system: android.webkit.WebView
    private lateinit var page: ShadowWebView

    @Before
    fun setUp() {
        host = Host(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /**
     * Extra settings are spread after the defaults inside mapOf, where a later pair with the same
     * key wins. For example, open(url, "hasNavigationDelegate" to true) sends
     * hasNavigationDelegate true while jsMode stays 1.
     */
    private fun open(initialUrl: String = url, vararg settings: Pair<String, Any>) {
        val args = mapOf("initialUrl" to initialUrl, "javascriptChannelNames" to listOf("Native"),
            "settings" to mapOf("jsMode" to 1, "hasNavigationDelegate" to false, *settings))
        web = host.open(FzVideoPlayerPlugin.WEB_VIEW_TYPE, 0, args).getView() as WebView
        system = web.view as android.webkit.WebView
        page = shadowOf(system)
    }

    @Test
    fun openAppliesTheSettingsAndLoadsTheInitialUrlWithZoomForPdf() {
        // A URL ending in .pdf is the case expected to switch on built-in zoom, and jsMode 1 from
        // open turns JavaScript on.
        open("$url.pdf", "userAgent" to "fz")
        assertEquals("$url.pdf", page.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals("fz", web.settings.userAgentString)
        assertTrue(web.settings.builtInZoomControls)
        assertEquals(1, web.settings.mixedContentMode)
    }

    @Test
    fun loadUrlSendsItsHeadersAndReloadReloads() {
        open()
        host.call("loadUrl", mapOf("url" to "$url/b", "headers" to mapOf("X" to "1")))
        assertEquals(mapOf("X" to "1"), page.lastAdditionalHttpHeaders)
        assertEquals("$url/b", host.call("currentUrl"))
        assertEquals("$url/b", host.call("getTitle"))
        host.call("reload")
        assertEquals(1, page.reloadInvocations)
    }

    @Test
    fun historyMovesOnlyWhereItCan() {
        open()
        // Only back history is faked. The pair 1 to 0 shows that goBack reached the WebView once
        // and that goForward, with canGoForward false, did not.
        page.setCanGoBack(true)
        assertEquals(true, host.call("canGoBack"))
        assertEquals(false, host.call("canGoForward"))
        host.call("goBack")
        host.call("goForward")
        assertEquals(1 to 0, page.goBackInvocations to page.goForwardInvocations)
    }

    @Test
    fun updateSettingsRefusesUnknownSettingsAndJavaScriptModes() {
        open()
        // jsMode 0 answers null and turns JavaScript off. An unknown key, or a mode such as 2,
        // answers a string starting with "error: ".
        assertNull(host.call("updateSettings", mapOf("jsMode" to 0)))
        assertFalse(web.settings.javaScriptEnabled)
        assertEquals("error: Unknown WebView setting: zoom", host.call("updateSettings", mapOf("zoom" to true)))
        assertEquals("error: Trying to set unknown JavaScript mode: 2", host.call("updateSettings", mapOf("jsMode" to 2)))
    }

    @Test
    fun javaScriptRunsAndChannelsCarryPageMessagesToDart() {
        open()
        host.call("evaluateJavascript", "1+1")
        assertEquals("1+1", page.lastEvaluatedJavascript)
        (page.getJavascriptInterface("Native") as HybridJavaScriptChannel).postMessage("hi")
        host.idle()
        assertEquals("javascriptChannelMessage" to mapOf("channel" to "Native", "message" to "hi"), host.events.last())
        host.call("addJavascriptChannels", listOf("Other"))
        assertNotNull(page.getJavascriptInterface("Other"))
        host.call("removeJavascriptChannels", listOf("Other"))
        assertNull(page.getJavascriptInterface("Other"))
    }

    @Test
    fun pageEventsFontsScrollingAndNavigationOnlyWithDartsYes() {
        open(url, "hasNavigationDelegate" to true, "injectFontFamily" to true)
        // The load callbacks must yield exactly onPageStarted and onPageFinished, so a loadUrl
        // from Dart adds no event even with hasNavigationDelegate on. injectFontFamily makes the
        // view run a body font-family script.
        page.performSuccessfulPageLoadClientCallbacks()
        host.call("loadUrl", mapOf("url" to "$url/b"))
        assertEquals(listOf("onPageStarted", "onPageFinished"), host.eventNames())
        assertTrue("body{font-family" in page.lastEvaluatedJavascript)
        // host.answer is Dart's reply to a navigation request. With false, the client overrides
        // the load and the last loaded URL stays $url/b. With true, the view itself loads $url/d.
        host.answer = false
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(system, "$url/c"))
        assertEquals("$url/b", page.lastLoadedUrl)
        host.answer = true
        page.webViewClient.shouldOverrideUrlLoading(system, "$url/d")
        assertEquals("$url/d", page.lastLoadedUrl)
        system.scrollTo(0, 40)
        assertEquals(40, (host.events.last().second as Map<*, *>)["y"])
    }

    @Test
    fun clearCacheClearsTheCache() {
        open()
        host.call("clearCache")
        assertTrue(page.wasClearCacheCalled())
    }

    @Test
    fun theFilePickedComesBackAndACancelledPickAnswersNull() {
        open()
        val picked = mutableListOf<List<Uri>?>()
        val file = Uri.parse("content://files/1")
        page.webChromeClient.onShowFileChooser(system, ValueCallback { picked += it?.toList() }, null)
        // The chooser is started for result with code 1303, and its result comes back through
        // activityBinding. RESULT_OK with data gives the callback a one-element list, and
        // RESULT_CANCELED gives it null.
        assertEquals(1303, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
        host.activityBinding.onActivityResult(1303, Activity.RESULT_OK, Intent().setData(file))
        page.webChromeClient.onShowFileChooser(system, ValueCallback { picked += it?.toList() }, null)
        host.activityBinding.onActivityResult(1303, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), picked)
    }

    @Test
    fun downloadsGoToTheSystemAndALongPressedImageIsSaved() {
        open()
        // A download with empty user agent, content disposition and MIME type is expected to open
        // an activity on the file URL.
        page.downloadListener.onDownloadStart("$url/f.zip", "", "", "", 1)
        assertEquals("$url/f.zip", shadowOf(host.activity).nextStartedActivity.dataString)
        // Storage permission and an existing DCIM folder let saving the long-pressed data-URL
        // image succeed. Item 0 of the dialog saves it, and the toast is read after host.idle().
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs()
        val image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
        page.setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, image))
        page.onLongClickListener.onLongClick(system)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        host.idle()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPagesVideoGoesFullscreenUntilExitAndGeolocationIsGranted() {
        open()
        var hidden = false
        val video = View(host.activity)
        web.webChromeClient.onShowCustomView(video, IX5WebChromeClient.CustomViewCallback { hidden = true })
        assertNotNull(video.parent)
        // The first exitFullScreen call, with the custom view shown, answers false, runs its
        // hidden callback and detaches the view. The second call, with nothing shown, answers
        // true.
        assertEquals(false, host.call("exitFullScreen"))
        assertTrue(hidden && video.parent == null)
        assertEquals(true, host.call("exitFullScreen"))
        val grants = mutableListOf<Boolean>()
        web.webChromeClient.onGeolocationPermissionsShowPrompt(url, GeolocationPermissionsCallback { _, allow, _ -> grants += allow })
        // No permission decision is made until the dialog's positive button is clicked, which then
        // grants it once.
        assertTrue(grants.isEmpty())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(listOf(true), grants)
    }
}
