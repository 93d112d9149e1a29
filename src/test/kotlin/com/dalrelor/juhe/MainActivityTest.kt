package com.dalrelor.juhe

import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.ShadowWebView
import stubs.LiveApiStandIn
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/** Keeps every script the activity evaluates and every message it posts, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    val posted = mutableListOf<WebMessage>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    fun postWebMessage(message: WebMessage, targetOrigin: Uri) {
        posted += message
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web: RecordingWebView = Shadow.extract(activity.webView)
    private val client get() = web.webViewClient
    private val chrome get() = web.webChromeClient!!
    private val looper = shadowOf(Looper.getMainLooper())

    private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun detail() = activity.errorDetail.text.toString().takeIf { activity.errorDetail.visibility == View.VISIBLE }

    private fun string(id: Int) = activity.getString(id)

    /** Runs the main looper until the live fetch thread's result has arrived, or the deadline has passed. */
    private fun idleUntil(deadline: Long, done: () -> Boolean) {
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            looper.idle()
        }
    }

    private fun retry() {
        activity.retryButton.performClick()
        assertEquals(View.GONE, activity.errorDetail.visibility)
    }

    @Test
    fun startLoadsHomeBehindTheOverlayUntilThatPageFinishes() {
        assertEquals(NavigationPolicy.HOME, web.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.overlay.visibility)
        assertEquals(View.GONE, activity.retryButton.visibility)
        client.onPageFinished(activity.webView, "https://other.example/")
        assertEquals(View.VISIBLE, activity.overlay.visibility)
        client.onPageFinished(activity.webView, NavigationPolicy.HOME + "#top")
        assertEquals(View.GONE, activity.overlay.visibility)
    }

    @Test
    fun timeoutShowsRetryAndRetryLoadsAgain() {
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(View.VISIBLE, activity.retryButton.visibility)
        activity.webView.loadUrl("about:blank")
        activity.retryButton.performClick()
        assertEquals(NavigationPolicy.HOME, web.lastLoadedUrl)
        assertEquals(View.GONE, activity.retryButton.visibility)
        assertEquals(View.VISIBLE, activity.overlay.visibility)
    }

    @Test
    fun loadFailuresShowTheirDetailWithRetry() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(activity.webView, request(NavigationPolicy.HOME + "a.css", mainFrame = false), error)
        assertNull(detail())
        client.onReceivedError(activity.webView, request(NavigationPolicy.HOME), error)
        assertEquals(string(R.string.load_failed_detail), detail())
        assertEquals(View.VISIBLE, activity.retryButton.visibility)
        retry()

        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        client.onReceivedHttpError(activity.webView, request(NavigationPolicy.HOME), notFound)
        assertEquals(string(R.string.http_failed_detail), detail())
        retry()
        val unavailable = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        client.onReceivedHttpError(activity.webView, request(NavigationPolicy.HOME), unavailable)
        assertNull(detail())

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(activity.webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, NavigationPolicy.HOME))
        assertTrue(cancelled)
        assertEquals(string(R.string.ssl_failed_detail), detail())
        retry()
        assertEquals(NavigationPolicy.HOME, web.lastLoadedUrl)

        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(client.onRenderProcessGone(activity.webView, gone))
        assertNull(activity.webView.parent)
        assertTrue(web.wasDestroyCalled())
        assertEquals(string(R.string.renderer_failed_detail), detail())
    }

    @Test
    fun appPagesGetTheRuntimeVersionAndStyleAndBackgroundSignals() {
        web.scripts.clear()
        client.onPageFinished(activity.webView, "https://other.example/")
        assertTrue(web.scripts.isEmpty())
        client.onPageFinished(activity.webView, NavigationPolicy.HOME)
        assertEquals(WebScripts.runtimeSource(activity), web.scripts[0])
        assertEquals(WebScripts.versionSignalScript(1, "1.0.0"), web.scripts[1])
        assertEquals(WebScripts.INSTALL_STYLE, web.scripts[2])
        controller.pause()
        assertEquals(WebScripts.ENTER_BACKGROUND, web.lastEvaluatedJavascript)
        controller.resume()
        assertEquals(WebScripts.ENTER_FOREGROUND, web.lastEvaluatedJavascript)
    }

    @Test
    fun linksStayInsideGoToTheBrowserOrAreBlocked() {
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(NavigationPolicy.HOME + "list")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/", gesture = true)))
        assertEquals(Uri.parse("https://news.example/"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/")))
        assertEquals(string(R.string.navigation_blocked_detail), ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/", gesture = true))
        assertEquals(string(R.string.no_browser), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupHandsItsFirstNavigationToTheAppAndIsDestroyed() {
        val transport = activity.webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        assertEquals(popup, activity.pendingPopup)
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(NavigationPolicy.HOME + "room"))
        assertEquals(NavigationPolicy.HOME + "room", web.lastLoadedUrl)
        assertNull(activity.pendingPopup)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun downloadsAreRefused() {
        web.downloadListener.onDownloadStart(NavigationPolicy.HOME + "a.apk", "", "", "application/octet-stream", 1)
        assertEquals(string(R.string.download_blocked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesThePageDialogThenGoesBackThenConfirmsExit() {
        activity.onBackPressed()
        assertEquals(WebScripts.CLOSE_TOPMOST_DIALOG, web.lastEvaluatedJavascript)
        web.pushEntryToHistory(NavigationPolicy.HOME)
        web.pushEntryToHistory(NavigationPolicy.HOME + "room")
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(string(R.string.exit_title), shadowOf(dialog).title)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoShowsOnceAndBackRestoresThePage() {
        val video = View(activity)
        var hidden = 0
        chrome.onShowCustomView(video) { hidden++ }
        assertEquals(activity.webView.parent, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        var secondHidden = false
        chrome.onShowCustomView(View(activity)) { secondHidden = true }
        assertTrue(secondHidden)
        activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun nativeLiveOpenPlaysSwipesAndCloses() {
        LiveApiStandIn("member=1").use { api ->
            HttpsURLConnection.setDefaultSSLSocketFactory(api.sslContext.socketFactory)
            val ref = "0123456789abcdef0123456789abcdef"
            api.register(ref, "https://cdn.example/live/room.m3u8", "AUTO")
            val bridge = web.getJavascriptInterface("BananaNativeLive")
            fun post(message: String) = bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
            val id = "ffffffffffffffffffffffffffffffff"
            post("""{"v":1,"op":"open","id":"$id","path":"/api/live?mode=native&ref=$ref","title":"  晚间\n直播 "}""")
            val live = (activity.webView.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
            assertEquals("晚间 直播", (live.getChildAt(1) as TextView).text)
            val player: ShadowVideoView = Shadow.extract(live.getChildAt(0))
            val deadline = System.currentTimeMillis() + 10_000
            idleUntil(deadline) { player.videoURIString != null }
            assertEquals("https://cdn.example/live/room.m3u8", player.videoURIString)
            assertEquals(ShadowVideoView.START, player.currentVideoState)

            live.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            live.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100f, 20f, 0))
            assertTrue(web.lastEvaluatedJavascript.contains("""{"id":"$id","event":"swipe","direction":-1}"""))
            post("""{"v":1,"op":"close","id":"$id"}""")
            assertNull(live.parent)
            assertTrue(web.lastEvaluatedJavascript.contains("""{"id":"$id","event":"closed"}"""))

            post("""{"v":1,"op":"open","id":"$id","path":"/api/live?mode=native&ref=${"e".repeat(32)}"}""")
            val error = """{"id":"$id","event":"error","code":"expired"}"""
            idleUntil(deadline) { web.scripts.any { it.contains(error) } }
            assertTrue(web.scripts.any { it.contains(error) })
        }
    }

    @Test
    fun pageDeviceCommandsChangeBrightnessAndVolumeAndAreAnswered() {
        client.onPageFinished(activity.webView, NavigationPolicy.HOME)
        assertEquals(WebScripts.IS_MEDIA_PLAYING, web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("banana:player-device", web.posted.single().data)
        val page = web.createdPorts.last()[1]
        val session = "123e4567-e89b-12d3-a456-426614174000"
        page.postMessage(WebMessage("""{"v":1,"sessionId":"$session","requestId":1,"op":"activate"}"""))
        page.postMessage(WebMessage("""{"v":1,"sessionId":"$session","requestId":2,"op":"setBrightness","value":0.25}"""))
        page.postMessage(WebMessage("""{"v":1,"sessionId":"$session","requestId":3,"op":"setVolume","value":0.5}"""))
        looper.idle()
        assertEquals(0.25f, activity.window.attributes.screenBrightness)
        val audio = activity.getSystemService(AudioManager::class.java)!!
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals((1..3).map { """{"v":1,"requestId":$it,"ok":true}""" }, page.receivedMessages)
        val log = ShadowLog.getLogsForTag("BananaPlayerDevice").last().msg
        assertEquals("播放检测：否\n通道发送：成功\n网页激活：已收到\n亮度命令：成功\n音量命令：成功", log)
    }
}
