/*
 * Classifies a touch as a tap, a long-press boost, a brightness or volume drag, or a cancellation.
 * move and hold act only while the mode is PENDING, so the first decision sticks until up or
 * cancel.
 */
package com.galtedex.app

import kotlin.math.abs
import kotlin.math.max

class PlayerGestureTracker(private val slop: Float) {
    enum class Mode { IDLE, PENDING, BRIGHTNESS, VOLUME, BOOST, CANCELLED }

    var mode: Mode = Mode.IDLE
        private set
    var left: Boolean = true
        private set
    private var startX = 0f
    private var startY = 0f
    private var side = false

    fun down(x: Float, y: Float, width: Float) {
        startX = x
        startY = y
        left = x < width / 2f
        // A side touch is any touch outside the middle tenth of the width, and only side touches
        // can become drags or boosts.
        side = x < width * .45f || x > width * .55f
        mode = Mode.PENDING
    }

    fun move(x: Float, y: Float): Mode {
        if (mode == Mode.PENDING) {
            val dx = abs(x - startX)
            val dy = abs(y - startY)
            when {
                dy > slop && dy > dx * 1.2f -> mode = if (side) {
                    if (left) Mode.BRIGHTNESS else Mode.VOLUME
                } else {
                    Mode.CANCELLED
                }
                // With slop 10, dx 21 and dy 20 fail both direction tests but exceed 20, so the
                // gesture cancels.
                dx > slop && dx > dy * 1.2f || max(dx, dy) > slop * 2f -> {
                    mode = Mode.CANCELLED
                }
            }
        }
        return mode
    }

    fun hold(): Boolean {
        if (mode == Mode.PENDING && side) {
            mode = Mode.BOOST
            return true
        }
        return false
    }

    fun up(): Boolean {
        val tap = mode == Mode.PENDING
        mode = Mode.IDLE
        return tap
    }

    fun cancel() {
        mode = Mode.CANCELLED
    }

    /**
     * Upward drags give positive values: rising 350 px on a 1000 px view gives 0.5.
     */
    fun fraction(y: Float, height: Float): Float =
        (startY - y) / (height * .7f).coerceAtLeast(1f)
}
