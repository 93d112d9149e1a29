/*
 * Shows a WebChromeClient custom view over the activity by adding it to the given container,
 * switching to sensor landscape through FullscreenOrientation and hiding the system bars. show
 * records the window's prior system-bar state before changing anything, and hide undoes each step,
 * then tells the web content through the stored callback that the view is gone. One custom view is
 * held at a time, and a non-null customView is the showing state, so every show needs a matching
 * hide.
 */
package com.dalrelor.juhe

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebChromeClient
import android.widget.FrameLayout

internal class FullscreenController(
    private val activity: Activity,
    private val container: FrameLayout
) {
    /**
     * True exactly while a custom view is attached; hide relies on this to do nothing when called
     * twice.
     */
    val isShowing: Boolean get() = customView != null

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Saved on every show but written back only below API level R.
     */
    private var previousSystemUiVisibility = 0
    /**
     * Read on API R and later before the bars are hidden; missing insets count as visible, so
     * restore then shows the bar.
     */
    private var statusBarWasVisible = true
    private var navigationBarWasVisible = true
    private val orientation = FullscreenOrientation(
        readOrientation = { activity.requestedOrientation },
        requestOrientation = { activity.requestedOrientation = it }
    )

    fun show(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second view while one is showing is refused at once, so the current view and its saved
        // state stay intact.
        if (isShowing) {
            callback.onCustomViewHidden()
            return
        }

        val window = activity.window
        previousSystemUiVisibility = window.decorView.systemUiVisibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = window.decorView.rootWindowInsets
            statusBarWasVisible = insets?.isVisible(WindowInsets.Type.statusBars()) ?: true
            navigationBarWasVisible = insets?.isVisible(WindowInsets.Type.navigationBars()) ?: true
        }
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        customView = view
        customViewCallback = callback
        orientation.enter()
        hideSystemBars()
    }

    fun hide(): Boolean {
        if (!isShowing) return false
        val view = customView
        val callback = customViewCallback
        // State is cleared before the callback runs, so isShowing is already false when
        // onCustomViewHidden fires.
        customView = null
        customViewCallback = null
        if (view != null) container.removeView(view)
        orientation.exit()
        restoreSystemBars()
        callback?.onCustomViewHidden()
        return true
    }

    private fun hideSystemBars() {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                // Bars stay hidden but reappear briefly on a swipe from the screen edge.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
    }

    private fun restoreSystemBars() {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                // Each bar goes back to the state read in show rather than simply being shown.
                if (statusBarWasVisible) show(WindowInsets.Type.statusBars())
                else hide(WindowInsets.Type.statusBars())
                if (navigationBarWasVisible) show(WindowInsets.Type.navigationBars())
                else hide(WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = previousSystemUiVisibility
        }
    }
}
