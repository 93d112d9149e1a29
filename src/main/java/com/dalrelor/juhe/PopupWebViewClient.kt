/*
 * Handles a popup WebView whose only job is to report where it navigates: the target URL goes to
 * MainActivity with the user-gesture flag, and the popup is destroyed.
 */
package com.dalrelor.juhe

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(private val activity: MainActivity, private val isUserGesture: Boolean) : WebViewClient() {
    override fun onPageStarted(popupView: WebView, url: String, favicon: Bitmap?) {
        // Any page load that starts is stopped and the popup is discarded.
        popupView.stopLoading()
        activity.destroyPopup(popupView)
    }

    override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        activity.handlePopupNavigation(url, isUserGesture)
        activity.destroyPopup(popupView)
        return true
    }

    override fun onRenderProcessGone(popupView: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Clears the activity's pending reference before destroying, so it never points at a
        // destroyed view.
        if (activity.pendingPopup === popupView) activity.pendingPopup = null
        popupView.destroy()
        return true
    }
}
