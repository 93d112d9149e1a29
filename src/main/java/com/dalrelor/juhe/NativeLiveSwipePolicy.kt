/*
 * Tracks one touch gesture and reports a vertical swipe: begin records the start, move says
 * whether a vertical drag is under way, and finish returns 1 for down, -1 for up, or null.
 */
package com.dalrelor.juhe

import kotlin.math.abs

internal class NativeLiveSwipePolicy(
    private val minimumDistancePx: Float,
    private val touchSlopPx: Float
) {
    private var startX = 0f
    private var startY = 0f
    private var active = false
    private var dragging = false

    fun begin(x: Float, y: Float) {
        startX = x
        startY = y
        active = true
        dragging = false
    }

    fun move(x: Float, y: Float): Boolean {
        if (!active) return false
        val dx = x - startX
        val dy = y - startY
        // A mostly horizontal move past the slop, made before any drag has started, cancels the
        // gesture for good.
        if (!dragging && abs(dx) > touchSlopPx && abs(dx) > abs(dy) * 1.25f) {
            cancel()
            return false
        }
        if (direction(dx, dy) != null) dragging = true
        return dragging
    }

    fun finish(x: Float, y: Float): Int? {
        val value = if (active) direction(x - startX, y - startY) else null
        cancel()
        return value
    }

    fun cancel() {
        active = false
        dragging = false
    }

    private fun direction(dx: Float, dy: Float): Int? {
        // Needs at least the minimum distance and |dy| above 1.25 times |dx|; for example, dx 40
        // needs |dy| above 50.
        if (abs(dy) < minimumDistancePx || abs(dy) <= abs(dx) * 1.25f) return null
        return if (dy > 0) 1 else -1
    }
}
