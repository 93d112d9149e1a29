/*
 * Switches the activity to sensor landscape and later restores the orientation it replaced, using
 * only the two supplied functions.
 */
package com.dalrelor.juhe

import android.content.pm.ActivityInfo

internal class FullscreenOrientation(
    private val readOrientation: () -> Int,
    private val requestOrientation: (Int) -> Unit
) {
    private var previousOrientation: Int? = null

    fun enter() {
        // A repeated enter keeps the first saved value, so exit returns to the orientation from
        // before fullscreen.
        if (previousOrientation != null) return
        previousOrientation = readOrientation()
        requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    fun exit() {
        previousOrientation?.let {
            requestOrientation(it)
            previousOrientation = null
        }
    }
}
