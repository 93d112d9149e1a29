/*
 * Picks a back action: fullscreen exit wins, then web history, otherwise exit confirmation.
 */
package com.dalrelor.juhe

internal object BackPolicy {
    fun decide(fullscreen: Boolean, webCanGoBack: Boolean): BackAction = when {
        fullscreen -> BackAction.EXIT_FULLSCREEN
        webCanGoBack -> BackAction.WEB_BACK
        else -> BackAction.CONFIRM_EXIT
    }
}
