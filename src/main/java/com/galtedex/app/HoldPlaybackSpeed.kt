/*
 * Sets playback to 2x through the injected callbacks and remembers the earlier speed so end()
 * restores it. A repeated begin() or an unmatched end() does nothing.
 */
package com.galtedex.app

class HoldPlaybackSpeed(
    private val read: () -> Float,
    private val write: (Float) -> Unit
) {
    private var previous: Float? = null
    val active get() = previous != null

    fun begin() {
        if (previous == null) {
            previous = read()
            write(2f)
        }
    }

    fun end() {
        previous?.also {
            previous = null
            write(it)
        }
    }
}
