package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun startCast(
    player: ExoPlayer, castController: CastController, telemetry: PlaybackTelemetry,
    api: YueApi, target: PlayTarget, host: LifecycleOwner, mediaKey: String,
    store: LocalStore, title: String, hasPlayed: MutableState<Boolean>,
    desiredQuality: MutableState<String>, error: MutableState<String?>, buffering: MutableState<Boolean>,
    device: DlnaDevice, initialPosition: Long, durationMs: Long,
): Boolean {
    // This is read before pausing, so a failed connection resumes only if playback was active.
    val wasActive = player.playWhenReady
    // The local position is saved before the receiver takes over.
    savePlayback(castController, mediaKey, player, telemetry, store, target, title, hasPlayed)
    player.pause()
    var castSession: PlaybackSession? = null
    val connected = castController.connect(device, initialPosition, durationMs) {
        api.playback(requireNotNull(target.series?.id), requireNotNull(target.episode?.id), desiredQuality.value, true, telemetry.clientViewId)
            .also { castSession = it }
            .let { CastMedia(it.manifestUrl, api.mediaMimeType(it.manifestUrl) ?: "application/vnd.apple.mpegurl", title, it.expiresAt, mediaKey) }
    }
    if (connected) {
        telemetry.bind(castSession?.viewingId, castSession?.ownerToken); telemetry.start(initialPosition, durationMs); api.accounts?.event("cast_connect", seriesId = target.series?.id, episodeId = target.episode?.id); player.stop(); error.value = null; buffering.value = false
    } else if (castController.state.value.device == null && wasActive && host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) player.play()
    // Local playback resumes only with no receiver attached and the screen in the foreground.
    return connected
}
