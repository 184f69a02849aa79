/*
 * Starts casting to the chosen DLNA device from the local player's current position and duration.
 * Both are clamped at zero, so a negative unknown duration from ExoPlayer is passed as 0.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun castStartRequest(
    device: DlnaDevice, player: ExoPlayer, castController: CastController, telemetry: PlaybackTelemetry,
    api: YueApi, target: PlayTarget, host: LifecycleOwner, mediaKey: String,
    store: LocalStore, title: String, hasPlayed: MutableState<Boolean>,
    desiredQuality: MutableState<String>, error: MutableState<String?>, buffering: MutableState<Boolean>
) = startCast(player, castController, telemetry, api, target, host, mediaKey, store, title, hasPlayed, desiredQuality, error, buffering, device, player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L))
