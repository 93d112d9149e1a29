/*
 * Sorts a navigation URL into internal, external or blocked. Only https URLs on the default port
 * and without user info get past the checks. The home host stays in the app, and any other host
 * may leave the app only after a user gesture.
 */
package com.dalrelor.juhe

import java.net.URI

object NavigationPolicy {
    const val HOME = "https://app.player.example/"
    private const val HOME_HOST = "app.player.example"

    fun decide(url: String, userGesture: Boolean): NavigationDecision {
        if (url.isBlank() || url.any { it.isWhitespace() || it.isISOControl() || it == '\\' }) return NavigationDecision.BLOCK
        val parsed = try { URI(url) } catch (_: Exception) { return NavigationDecision.BLOCK }
        if (!parsed.scheme.equals("https", true) || parsed.rawUserInfo != null) return NavigationDecision.BLOCK
        // URI leaves host null when the authority is not a valid server name, so such URLs are
        // blocked.
        val host = parsed.host ?: return NavigationDecision.BLOCK
        val authority = parsed.rawAuthority ?: return NavigationDecision.BLOCK
        val port = parsed.port
        if (port != -1 && port != 443) return NavigationDecision.BLOCK
        if (host.equals(HOME_HOST, true)) return NavigationDecision.INTERNAL
        // Reject look-alike authorities that embed the home host
        if (authority.contains(HOME_HOST, true)) return NavigationDecision.BLOCK
        return if (userGesture) NavigationDecision.EXTERNAL else NavigationDecision.BLOCK
    }
}
