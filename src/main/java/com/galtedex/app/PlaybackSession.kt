/*
 * Carries what playback needs: manifest address, session expiry, selectable qualities and an
 * optional viewing binding.
 */
package com.galtedex.app

import java.time.Instant

data class PlaybackSession(
    val manifestUrl: String,
    val sessionId: String,
    val expiresAt: Instant,
    val qualities: List<Quality>,
    val defaultQuality: String,
    val viewingId: String? = null,
    val ownerToken: String? = null,
)
