package com.dalrelor.juhe

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(activity.webView)
    private val client get() = web.webViewClient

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(View.VISIBLE, activity.retryButton.visibility)
        activity.webView.loadUrl("about:blank")
        activity.retryButton.performClick()
        assertEquals(NavigationPolicy.HOME, web.lastLoadedUrl)
        assertEquals(View.GONE, activity.retryButton.visibility)
        assertTrue(activity.overlay.visibility == View.VISIBLE)
    }
}
