package com.dalrelor.juhe

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.LiveApiStandIn
import javax.net.ssl.HttpsURLConnection

class RulesTest {
    @Test
    fun startupTokensGoStaleAndOnlyTimeoutOrFailureAllowARestart() {
        // A timed-out or failed token allows a new start(), and the older token then goes stale; a
        // timed-out token can still report ready, and after ready or destroy start() gives null.
        val state = StartupLoadState()
        val first = state.start()!!
        assertTrue(state.timeout(first))
        val second = state.start()!!
        assertFalse(state.pageReady(first))
        assertTrue(state.fail(second))
        val third = state.start()!!
        assertTrue(state.timeout(third))
        assertTrue(state.pageReady(third))
        assertNull(state.start())
        state.destroy()
        assertNull(state.start())
        // Fragments and the case of scheme and host are ignored, queries are compared, and null
        // never matches.
        assertTrue(StartupDocumentPolicy.isSameDocument("https://a.example/p?q#x", "HTTPS://A.example/p?q#y"))
        assertFalse(StartupDocumentPolicy.isSameDocument("https://a.example/p?q", "https://a.example/p?r"))
        assertFalse(StartupDocumentPolicy.isSameDocument(null, "https://a.example/"))
    }

    @Test
    fun httpFailuresAndVersionSignal() {
        // Only both flags true with 503 counts as maintenance; either flag false ignores the
        // status.
        assertEquals(MainFrameHttpAction.IGNORE, MainFrameHttpFailurePolicy.classify(false, true, 503))
        assertEquals(MainFrameHttpAction.IGNORE, MainFrameHttpFailurePolicy.classify(true, false, 503))
        assertEquals(MainFrameHttpAction.MAINTENANCE, MainFrameHttpFailurePolicy.classify(true, true, 503))
        assertEquals(MainFrameHttpAction.GENERIC_ERROR, MainFrameHttpFailurePolicy.classify(true, true, 404))
        // No script is expected for a zero code, a two-part name, a trailing quote or a 29-digit
        // last part.
        for ((code, name) in listOf(0L to "1.0.0", 1L to "1.0", 1L to "1.0.0\"", 1L to "1.0.${"0".repeat(29)}")) {
            assertNull(WebScripts.versionSignalScript(code, name))
        }
    }

    @Test
    fun navigationBackAndFullscreenOrientation() {
        val home = NavigationPolicy.HOME
        assertEquals(NavigationDecision.INTERNAL, NavigationPolicy.decide("https://APP.player.example:443/room", false))
        // Each is blocked even with the flag true: plain http, another port, user info, a host
        // merely prefixed by the app host, a space, and backslashes.
        for (url in listOf("http://app.player.example/", "https://app.player.example:8443/", "https://u@app.player.example/",
                "https://app.player.example.evil.example/", "${home}a b", "https:\\\\evil.example")) {
            assertEquals(url, NavigationDecision.BLOCK, NavigationPolicy.decide(url, true))
        }
        // An outside https link opens externally only when the flag is true.
        assertEquals(NavigationDecision.EXTERNAL, NavigationPolicy.decide("https://news.example/", true))
        assertEquals(NavigationDecision.BLOCK, NavigationPolicy.decide("https://news.example/", false))
        assertEquals(BackAction.EXIT_FULLSCREEN, BackPolicy.decide(true, true))
        assertEquals(BackAction.WEB_BACK, BackPolicy.decide(false, true))
        assertEquals(BackAction.CONFIRM_EXIT, BackPolicy.decide(false, false))
        var requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val orientation = FullscreenOrientation({ requested }, { requested = it })
        orientation.exit()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, requested)
        // A second enter must keep the saved portrait; had it saved landscape, the exit below
        // would restore landscape.
        orientation.enter()
        orientation.enter()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, requested)
        orientation.exit()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, requested)
    }

    @Test
    fun liveBridgeMessages() {
        // Ids are 32 lowercase hex characters, and the open path must embed that same id and
        // nothing more.
        val id = "0123456789abcdef0123456789abcdef"
        val open = mapOf("v" to 1.0, "op" to "open", "id" to id, "path" to "/api/live?mode=native&ref=$id")
        assertEquals(NativeLiveCommand("open", id, open["path"] as String), NativeLiveBridgePolicy.validate(open))
        assertEquals(NativeLiveCommand("close", id, null), NativeLiveBridgePolicy.validate(mapOf("v" to 1, "op" to "close", "id" to id)))
        // Rejected: an unknown key, an uppercase id, version 2, an extra query parameter, and an
        // explicit null path on close.
        for (bad in listOf(open + ("extra" to 1), open + ("id" to id.uppercase()), open + ("v" to 2),
                open + ("path" to "/api/live?mode=native&ref=$id&x=1"), mapOf("v" to 1, "op" to "close", "id" to id, "path" to null))) {
            assertNull(bad.toString(), NativeLiveBridgePolicy.validate(bad))
        }
        // The NUL, newline and ideographic space between a and b collapse to one space and the
        // ends are trimmed; a blank title gets the default name.
        assertEquals("a b", NativeLiveBridgePolicy.normalizeTitle(" a\u0000\n\u3000b "))
        assertEquals("直播间", NativeLiveBridgePolicy.normalizeTitle(" \t"))
        // The trailing emoji, two UTF-16 units, is dropped whole rather than split.
        assertEquals("x".repeat(79), NativeLiveBridgePolicy.normalizeTitle("x".repeat(79) + "😀"))
    }

    @Test
    fun playbackSources() {
        fun mime(address: String, format: String) = NativePlaybackProbePolicy.validate(address, format)?.mimeType
        // AUTO takes the type from the trimmed extension in any case, rtmp means FLV, and an
        // explicit format beats the extension.
        assertEquals("application/x-mpegURL", mime(" https://cdn.example/a.M3U8 ", "AUTO"))
        assertEquals("video/x-flv", mime("rtmp://cdn.example/live/a", "AUTO"))
        assertEquals("video/mp4", mime("https://cdn.example/a.flv", "MP4"))
        // An unknown extension under AUTO still validates but yields no MIME type.
        assertNotNull(NativePlaybackProbePolicy.validate("https://cdn.example/live", "AUTO"))
        assertNull(mime("https://cdn.example/live", "AUTO"))
        for ((address, format) in listOf("http://cdn.example/a.mp4" to "AUTO", "rtmp://cdn.example/a" to "HLS",
                "https://u@cdn.example/a" to "MP4", "https://cdn.example/a#t" to "MP4", "https://cdn.example/a" to "DASH")) {
            assertNull(address, NativePlaybackProbePolicy.validate(address, format))
        }
        // For rtmp the second number decides, with 16384 passing and 65536 failing; https passes
        // even with -1.
        assertTrue(NativePlaybackProbePolicy.isDeviceSupported("rtmp://cdn.example/a", 16_384))
        assertFalse(NativePlaybackProbePolicy.isDeviceSupported("rtmp://cdn.example/a", 65_536))
        assertTrue(NativePlaybackProbePolicy.isDeviceSupported("https://cdn.example/a", -1))
    }

    @Test
    fun liveFetchMapsStatusesAndCapsTheBody() {
        LiveApiStandIn("member=1").use { api ->
            HttpsURLConnection.setDefaultSSLSocketFactory(api.sslContext.socketFactory)
            fun code(ref: String, cookie: String = "") =
                runCatching { NativeLiveFetch().read("/api/live?mode=native&ref=$ref", cookie) }.exceptionOrNull()?.let { (it as NativeLiveFetchException).code }
            val (open, members, large) = listOf("a", "b", "c").map { it.repeat(32) }
            api.register(members, "https://cdn.example/m.flv", "FLV", membersOnly = true)
            api.register(large, "https://cdn.example/" + "x".repeat(12 * 1024), "MP4")
            assertEquals("expired", code(open))
            assertEquals("membership", code(members, "lang=zh"))
            assertNull(code(members, "lang=zh; member=1"))
            // The address over 12 KiB makes a body the fetch should reject as "network".
            assertEquals("network", code(large))
            // Cancelling before read fails with "cancelled" even without a ref.
            val fetch = NativeLiveFetch().apply { cancel() }
            assertEquals("cancelled", runCatching { fetch.read("/api/live", "") }.exceptionOrNull().let { (it as NativeLiveFetchException).code })
        }
    }

    @Test
    fun playerDeviceMessagesAndDiagnostics() {
        val session = "123e4567-e89b-12d3-a456-426614174000"
        val volume = mapOf("v" to 1, "sessionId" to session, "requestId" to 7L, "op" to "setVolume", "value" to 0.5)
        assertEquals(PlayerDeviceCommand(PlayerDeviceOp.SET_VOLUME, session, 7, 0.5), PlayerDeviceMessagePolicy.validate(volume, session))
        // activate passes without a value or an expected session; deactivate also needs no
        // requestId.
        assertNotNull(PlayerDeviceMessagePolicy.validate(volume + ("op" to "activate") - "value", null))
        assertNotNull(PlayerDeviceMessagePolicy.validate(volume + ("op" to "deactivate") - "value" - "requestId", session))
        // Rejected: an unknown key, version as Long, an uppercase session, a requestId that is
        // fractional, zero, 2^53 or missing, a volume of 1.5 or NaN, and a null brightness value.
        for (bad in listOf(volume + ("x" to 1), volume + ("v" to 1L), volume + ("sessionId" to session.uppercase()),
                volume + ("requestId" to 1.0), volume + ("requestId" to 0), volume + ("requestId" to (1L shl 53)),
                volume - "requestId", volume + ("value" to 1.5), volume + ("value" to Double.NaN),
                volume + ("op" to "beginBrightness") + ("value" to null))) {
            assertNull(bad.toString(), PlayerDeviceMessagePolicy.validate(bad, session))
        }
        assertNull(PlayerDeviceMessagePolicy.validate(volume, "00000000-0000-0000-0000-000000000000"))

        val state = PlayerDeviceDiagnosticState()
        val initial = state.display()
        // A "null" sample reads as a detection failure, and the brightness line shows success
        // after a good begin despite a false end.
        state.onMediaSample("null")
        state.onPortOffer(false)
        state.onCommand(PlayerDeviceOp.ACTIVATE, false)
        state.onCommand(PlayerDeviceOp.BEGIN_BRIGHTNESS, true)
        state.onCommand(PlayerDeviceOp.END_BRIGHTNESS, false)
        state.onCommand(PlayerDeviceOp.SET_VOLUME, false)
        assertEquals("播放检测：检测异常\n通道发送：失败\n网页激活：异常\n亮度命令：成功\n音量命令：异常", state.display())
        state.reset()
        assertEquals(initial, state.display())
    }
}
