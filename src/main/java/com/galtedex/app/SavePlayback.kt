package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// Saves the local or remote position for this media; skipped while another item is casting.
internal fun savePlayback(
    castController: CastController, mediaKey: String, player: ExoPlayer, telemetry: PlaybackTelemetry,
    store: LocalStore, target: PlayTarget, title: String, hasPlayed: MutableState<Boolean>, completed: Boolean = false,
) {
    val remote = castController.state.value
    if (remote.device != null && remote.mediaKey != mediaKey) return
    // When a different item is on the receiver, its position belongs to that item, so nothing
    // is saved here.
    if (remote.device == null && (player.currentMediaItem == null || !hasPlayed.value && player.currentPosition <= 0 && !completed)) return
    // Without a receiver, an empty player or one that has never played and sits at 0 would
    // overwrite stored history with zero. A completed call still saves.
    val length = if (remote.device != null) remote.duration else player.duration.coerceAtLeast(0)
    val at = if (remote.device != null) remote.position else player.currentPosition.coerceAtLeast(0)
    telemetry.report(at, length, shouldMarkCompleted(at, length, completed))
    // The same completion decision is sent to both telemetry and the store.
    store.saveProgress(
        mediaKey,
        target.series?.id,
        target.episode?.id,
        target.local?.uri,
        title,
        at,
        length,
        shouldMarkCompleted(at, length, completed),
        target.series?.coverUrl ?: "",
    )
}
