/*
 * Accumulates one viewing's watch time and reports progress through send. Nothing goes out until
 * bind has supplied an id and start has run. start sends the first report, tick grows watch time,
 * and restart begins a fresh view with a new client id.
 */
package com.galtedex.app

import java.util.UUID

class PlaybackTelemetry(
    private val send: (String, Long, Long, Long, Long, Boolean, String?, Long) -> Unit,
) {
    var clientViewId: String = UUID.randomUUID().toString()
        private set
    private var viewingId: String? = null
    private var owner: String? = null
    private var sequence = 0L
    private var started = false
    private var startedAt = 0L
    private var watchMs = 0L
    private var lastPosition = -1L
    private var lastWatch = -1L
    private var lastCompleted = false

    /**
     * A null id is ignored, so any earlier binding and its token stay in place.
     */
    fun bind(id: String?, token: String?) {
        if (id != null) {
            viewingId = id
            owner = token
        }
    }

    fun start(position: Long, duration: Long) {
        if (started) {
            return
        }
        started = true
        startedAt = System.currentTimeMillis()
        report(position, duration, completed = false)
    }

    fun tick(elapsedMs: Long, playing: Boolean) {
        if (!started || !playing) {
            return
        }
        // Each tick adds at most 2 s: a 5000 ms gap counts as 2000, and a negative gap counts as
        // 0.
        watchMs += elapsedMs.coerceIn(0L, 2_000L)
    }

    fun report(position: Long, duration: Long, completed: Boolean) {
        val id = viewingId ?: return
        if (!started) {
            return
        }
        // Identical repeats are dropped, so they use no sequence number.
        if (lastPosition == position && lastWatch == watchMs && lastCompleted == completed) {
            return
        }
        send(id, sequence++, watchMs, position, duration, completed, owner, startedAt)
        lastPosition = position
        lastWatch = watchMs
        lastCompleted = completed
    }

    fun restart() {
        clientViewId = UUID.randomUUID().toString()
        viewingId = null
        owner = null
        started = false
        sequence = 0L
        watchMs = 0L
        lastPosition = -1L
        lastWatch = -1L
        lastCompleted = false
    }
}
