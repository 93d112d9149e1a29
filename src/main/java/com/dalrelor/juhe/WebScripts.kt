/*
 * Builds JavaScript for the WebView: a version-signal script, the bundled runtime read from
 * assets, and fixed calls into window.__bananaApp.
 */
package com.dalrelor.juhe

import android.content.Context

object WebScripts {
    fun versionSignalScript(versionCode: Long, versionName: String): String? {
        // Allowing only digits and dots keeps versionName from breaking out of its JS string
        // literal.
        if (versionCode <= 0 || versionName.length > 32 || !versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+"))) return null
        // The global is defined once and then locked, so a later call dispatches the first stored
        // value again.
        return """
            (() => {
              const value = Object.freeze({versionCode:$versionCode,versionName:"$versionName"});
              if (!Object.prototype.hasOwnProperty.call(window,"__bananaNativeVersion")) {
                Object.defineProperty(window,"__bananaNativeVersion",{value,writable:false,configurable:false});
              }
              window.dispatchEvent(new CustomEvent("banana:version",{detail:window.__bananaNativeVersion}));
            })()
        """.trimIndent()
    }

    fun runtimeSource(context: Context): String =
        context.assets.open("banana-app.js").bufferedReader(Charsets.UTF_8).use { it.readText() }

    const val ENTER_BACKGROUND = "window.__bananaApp?.setBackgrounded?.(true)"
    const val ENTER_FOREGROUND = "window.__bananaApp?.setBackgrounded?.(false)"
    const val INSTALL_STYLE = "window.__bananaApp?.installAppStyle?.()"
    /**
     * Boolean turns an undefined result, such as the one from an absent runtime, into false.
     */
    const val CLOSE_TOPMOST_DIALOG = "Boolean(window.__bananaApp?.closeTopmostDialog?.())"
    const val IS_MEDIA_PLAYING = "Boolean(window.__bananaApp?.isMediaPlaying?.())"
}
